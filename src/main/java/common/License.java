/*
 * Locates a license file, parses it with the licensing library, tests one feature code and its
 * expiry date, and keeps the parsed fields in static state for the getters. doLicCheck drives the
 * flow: isLicFile tries configured paths, getLicFile falls back to a file chooser, and
 * checkLicFile parses whatever path licfilename holds at that moment. licfilename is shared by all
 * three, so each step overwrites the path the next one reads. The getters return the initial
 * values until checkLicFile has got past the feature test.
 */
package common;

import com.pervasive.licensing.FeatureCode;
import com.pervasive.licensing.LicenseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.xml.sax.InputSource;

public class License
{

	/**
	 * Feature code looked up in the parsed license; the license passes only if it contains this
	 * feature with a true boolean value.
	 */
	private static String				featureCode				=	"GUIDSD";
	/**
	 * Result codes returned by getLicFile and checkLicFile and compared in doLicCheck; only
	 * LICENSE_OK lets the check pass.
	 */
	private static byte					LICENSE_OK 				= 0;
	private static byte					LICENSE_MISSING 		= 1;
	private static byte					LICENSE_INVALID 		= 2;
	private static byte					LICENSE_SIG_INVALID		= 3;
	private static byte					LICENSE_EXP				= 4;

	/**
	 * Parsed license and its feature entry, replaced on each checkLicFile call and read right
	 * afterwards to fill the fields below.
	 */
	private static com.pervasive.licensing.License	lic;
	private static FeatureCode				fc;

	/**
	 * Path last tried or chosen: written by isLicFile and getLicFile, read by checkLicFile and
	 * getLicName.
	 */
	private static String					licfilename				= "";
	private static String					serialnumber			= "";
	private static String					product					= "";
	private static String					owner					= "";
	private static String					organization			= "";
	private static java.util.Date			origindate;
	private static java.util.Date			expdate;
	

	/**
	 * Tries three paths in order (the ini entry, the settings directory file, the path stored in
	 * the property file) and leaves licfilename at the first one that exists. If none exists it
	 * shows an error dialog and returns false, with licfilename left at the property-file path.
	 */
	private static boolean isLicFile ()
	{
		
       
	    //first try the lic filename from the ini file entry
	    licfilename = WindowsIni.getIniFileEntry(WindowsIni.LIC_ENTRY);
	    
	    //then move onto other possible locations...
	   
	    if(new File(licfilename).exists())
	    {
	       	return true;
	    }
	    else
	    {
            licfilename =DesignerSettings.getDirLicenseFile();
   	        if (new File(licfilename).exists())
	        {
	            return true;
	        }
	        else
	        {
                    //check for the lic file stored in the settings
                licfilename = DesignerSettings.getPropLicenseFile();
	        	if (new File(licfilename).exists())
                {
	        		return true;
	        	} 
	        }
	    }

        JOptionPane err = new JOptionPane(Tools.getResString("msg.fail.loc.lic.file"), JOptionPane.ERROR_MESSAGE);
        JDialog dialog = err.createDialog(null, Tools.getResString("msg.no.lic.file.error"));
        dialog.setVisible(true);
        dialog.toFront();


	    return false;
	}
	
	
	/**
	 * Lets the user pick a .slc file, starting in the shared license directory. On approve the
	 * path goes into licfilename and is saved to settings, so the third lookup in isLicFile finds
	 * it next time. On cancel it returns LICENSE_MISSING and leaves licfilename unchanged. The
	 * local chooser named fc hides the static feature field inside this method.
	 */
	private static byte getLicFile ()
	{

		JFileChooser fc = new JFileChooser();
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        fc.setDialogTitle(Tools.getResString("dlg.title.locate.lic.file"));
        fc.setCurrentDirectory(new File(DesignerSettings.getSharedLicenseDir()));
        fc.setFileFilter( new FileFilter()
													{
														public boolean accept(File f)
														{
															return f.getName().toLowerCase().endsWith(".slc") ||
                                                                f.isDirectory();
														}
														public String getDescription()
														{
															return Tools.getResString("file.ext.lic");
														}
												   }
            );
        
        if (JFileChooser.APPROVE_OPTION == fc.showOpenDialog(null))
        {
            licfilename = fc.getSelectedFile().toString();
        }
        else
        {
            return LICENSE_MISSING;
        }

        //save the selected file in the property file
        DesignerSettings.setPropLicenseFile(licfilename);
        DesignerSettings.saveSettings();

        return LICENSE_OK;
        
	}
	
	
	
	/**
	 * Parses licfilename and looks up the feature. A library exception with code 2 maps to
	 * LICENSE_SIG_INVALID; any other code, or a missing file, maps to LICENSE_INVALID.
	 */
	private static byte checkLicFile ()
	{
		
		try
		{
			File licenseFile = new File(licfilename);
			InputSource saxSrc = new InputSource(new FileReader(licenseFile.getAbsolutePath()));
			lic = com.pervasive.licensing.License.getLicense(saxSrc);
		    fc  = lic.getFeatureCode(featureCode);
		}
		catch (LicenseException  e)
		{
			if (2 == e.getCode())
			{
				return LICENSE_SIG_INVALID;
			}
			else
			{
				return LICENSE_INVALID;
			}
		}
		catch (FileNotFoundException fe)
		{
			return LICENSE_INVALID;
		}
	
	
		// A license without the feature, or with it set false, is invalid, and the stored owner
		// and date fields keep the values from any earlier successful call.
		if((fc == null) || !(fc.getBooleanValue()))
		{
			return LICENSE_INVALID;
		}
		else
		{
			
			serialnumber = lic.getSerialNumber();
			owner = lic.getOwner();
			organization = lic.getOrganization();
			origindate = lic.getOriginDate();
			product = lic.getProductName();
			
			expdate = fc.getExpirationDate();

			//Code below throws exception if we don't have an expiration date in the license
			if (expdate==null) return LICENSE_OK; 
			
			Date now = Calendar.getInstance().getTime();
		
			// Expired only when the current time is strictly after the expiration date, so a date
			// equal to now still passes.
			if (now.compareTo(expdate)>0)
			{
				return LICENSE_EXP;
			}
			return LICENSE_OK;
		}
	}
	
	/**
	 * Returns true only once checkLicFile gives LICENSE_OK. On each loop pass the file is parsed
	 * again for every test, and each failure type asks whether to locate another file; declining
	 * shows a shut-down message and returns false. After those questions the chooser opens:
	 * cancelling returns false, and a picked file is checked again by the loop condition.
	 */
	public static boolean doLicCheck()
	{
		// If no configured path exists the user must pick one, and the picked file is still
		// validated by the loop below.
		if (!isLicFile())
	    {
		   if (LICENSE_MISSING == getLicFile())
       	   {
               	//end app with message if they don't select a valid file
           	   endAppMsg(Tools.getResString("msg.no.lic.file.app.down"), Tools.getResString("msg.no.lic.file.error"));
           	   return false;
           }
	    }
	
	    
	    while (LICENSE_OK != checkLicFile())
		{
	    
	    	if(LICENSE_INVALID == checkLicFile())
	    	{
				     if (0 != JOptionPane.showConfirmDialog(null, Tools.getResString("msg.ask.invalid.locate.lic.file"),
				    		 Tools.getResString("msg.lic.file.error"), JOptionPane.YES_NO_OPTION))
		         	   {
		         		  	endAppMsg("License file is invalid.  Application shutting down.", "No License File");
		                  	return false; //exit
		               	}
		          }
		          
		          if (LICENSE_SIG_INVALID == checkLicFile())
		          {
		         	 if (0 != JOptionPane.showConfirmDialog(null, Tools.getResString("msg.ask.sig.locate.lic.file"), 
		         			 Tools.getResString("msg.lic.file.error"), JOptionPane.YES_NO_OPTION))
		               {
		            	  endAppMsg(Tools.getResString("msg.invalid.lic.sig.app.down"), Tools.getResString("msg.no.lic.file.error"));
		                  return false;
		              }
		          }
		          
		          if (LICENSE_EXP == checkLicFile())
		          {
		            	  
		              // getExpDate formats the expiry date that the failed check just stored into
		              // the message's first placeholder.
		              Object[] arguments = { getExpDate() };
		              String result = MessageFormat.format(Tools.getResString("msg.ask.exp.locate.lic.file"), arguments);
		            	   
		              if (0 != JOptionPane.showConfirmDialog(null, result, Tools.getResString("msg.lic.file.error"), JOptionPane.YES_NO_OPTION))
		              {
		                 	new Tools();
		                 	Tools.showAboutBox(4);
		                 	endAppMsg(Tools.getResString("msg.expired.lic.app.down"), Tools.getResString("msg.no.lic.file.error"));
		                    return false;
		              }
		          }
		          
		          //if LICENSE_MISSING then they want to find a valid LIC file
		          if (LICENSE_MISSING == getLicFile())
		          {
		             	//end app with ok message
		              endAppMsg(Tools.getResString("msg.no.lic.file.app.down"), Tools.getResString("msg.no.lic.file.error"));
		              return false;
		          }
	    	  
	    	}     
		
	    return true; // if we get here, we must have a OK lic file
	}
	
	
	private static void endAppMsg(String msg, String title)
	{
		JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
		
		return;
	}
	
	
	public static String getLicName()
	{
		return licfilename;
	}
	
	public static String getSerialNumber()
	{
		return serialnumber;
	}
	
	public static String getOwner()
	{
		return owner;
	}
	
	public static String getOrganization()
	{
		return organization;
	}
	
	/**
	 * Formats the origin date in the default locale's long date style, or returns an empty string
	 * when no check has stored one.
	 */
	public static String getOriginDate()
	{
		if (origindate!= null)
		{
			return DateFormat.getDateInstance(DateFormat.LONG).format(origindate);
		}
		
		return "";
	}
	
	/**
	 * Uses the same formatting for the feature expiry; null, meaning the license has no expiry or
	 * no check has run yet, returns the fixed text.
	 */
	public static String getExpDate()
	{
		if (expdate!= null)
		{
			return DateFormat.getDateInstance(DateFormat.LONG).format(expdate);
		}
		
		return "Never Expired";
	}
	
	public static String getProduct()
	{
		return product;
	}
	
}
