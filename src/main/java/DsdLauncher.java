/*
 * Opens, closes, saves and tracks schema editor windows for several message standards. Each editor
 * is chosen by an adaptor name for a new design, by a repository reference, or by a schema file on
 * disk. openDesign is the entry point: it sets the look and feel, checks the licence, records the
 * workspace, then builds the matching parser and editor and returns the editor as a plain Object.
 * The other static methods take that Object back and dispatch on its runtime editor type to read
 * its path, close it, save it, or read and set its changed flag. Editors opened from repository
 * references are kept in a map keyed by reference, so a second open brings the existing window
 * forward; all other editors are only appended to a list.
 */
import claimform.ClaimDoc;
import claimform.ClaimParser;

import com.datajunction.repository.ICollection;
import com.datajunction.repository.RepositoryException;
import com.datajunction.repository.RepositoryManager;

import common.License;
import common.Tools;

import edi.EdiParser;
import edi.GxmlDoc;

import fix.fixml.FIXMLMessage;
import fix.fixml.FIXMLParser;
import fix.flatfile.FIXDoc;
import fix.flatfile.FIXFlatParser;

import hl7v2.HL7Doc;
import hl7v2.HL7Parser;
import hl7v2.SchemaLibrary;

import idoc.IDocXSchemaParser;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import swift.SwiftDoc;
import swift.SwiftParser;

import renvidor.RenvidorDoc;
import renvidor.RenvidorParser;

import xmldb.RepositoryXmlParser;

public class DsdLauncher
{
	
    /**
     * Holds editors opened from an xmldb:ref: reference, keyed by the full reference string.
     * openDesign checks here before building anything, and reuses a window instead of opening a
     * second one for the same reference.
     */
    static Hashtable openobjmap = new Hashtable();
    /**
     * Collects each editor created for a new design or from a local schema file. openDesign never
     * looks these up, so opening the same file twice gives two separate editors.
     */
    static Vector opennewvec = new Vector();
    /**
     * Overwritten by each openDesign call that passes the licence check, before any editor is
     * built.
     */
    static String dsdworkspace;
    /**
     * Rebuilt on each openDesign call that passes the licence check, from the Repositories.xml
     * file in the given workspace.
     */
    static RepositoryXmlParser repositoryparser;
    
    /**
     * Returns the editor it opened or brought forward. It returns null when the licence check
     * fails, the HL7 library dialog is not confirmed, the repository connection fails, or the
     * schema type has no branch. An empty pathname means a new design chosen by adaptorname; any
     * other pathname is treated as a repository reference or a schema file path.
     */
    static Object openDesign(String pathname, String adaptorname, String workspace)
    {
    	// A failure to apply the system look and feel is swallowed, so the editor still opens with
    	// the default one.
    	try 
 	    { 
    		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
 	    }
 		catch (Exception e) 
 		{			
 	 	}
    	
    	// When the licence check fails, nothing is recorded in the static fields and no editor is
    	// opened.
    	if(!License.doLicCheck())
    		return null;

    	dsdworkspace = workspace;
    	// For example, a workspace of C:\ws on Windows gives C:\ws\Repositories.xml.
    	String filename = workspace + File.separator + "Repositories.xml";
    	repositoryparser = new RepositoryXmlParser(filename, workspace);
    	// Only an exactly empty string selects a new design; a pathname of spaces goes to the file
    	// branch, and a null pathname throws here.
    	if(pathname.equals(""))
    	{
    		// New design: adaptorname picks the standard. Each editor gets empty path strings and
    		// a freshly built parser, and goes into opennewvec rather than openobjmap.
    		if(adaptorname.equals("IDOC"))
    		{
    			IDocXSchemaParser idocdoc = new IDocXSchemaParser();
	    		EditIDocSpecDlg subsetdlg = new EditIDocSpecDlg("", "", idocdoc, true, null);
	    		subsetdlg.setVisible(true);
	    		opennewvec.add(subsetdlg);
	    		return subsetdlg;
    		}
    		else if(adaptorname.equals("HL7"))
    		{
    			// The HL7 v2 editor needs the HL7 schema libraries, so the library dialog is shown
    			// first when they are not yet present.
    			if(!SchemaLibrary.isHL7Libs())
    			{
	        		final SchemaLibrary  dlg = new SchemaLibrary(null);
		    		// After every resize the listener resets the height to
		    		// SchemaLibrary.getIniHeight, so the user can change only the width.
		    		dlg.addComponentListener(new ComponentAdapter() 
		    		{
						public void componentResized(ComponentEvent e) {
							Dimension sz = dlg.getSize();
							dlg.setSize((int)sz.getWidth(), SchemaLibrary.getIniHeight());					
						}
		    		});
		    		dlg.setVisible(true);
		    		// isOK is read after setVisible returns; when it is false, no editor is opened
		    		// and null comes back.
		    		if (SchemaLibrary.isOK == false)	    			
		    			return null;
    			}    
    			HL7Doc doc = new HL7Doc();
	    		HL7Parser hl7parser = new HL7Parser(doc);
	    		EditHL7SpecV2Dlg subsetdlg = new EditHL7SpecV2Dlg("", "", hl7parser, true, null);
	    		subsetdlg.setVisible(true);    
	    		opennewvec.add(subsetdlg);
	    		return subsetdlg;
    		}
    		else if(adaptorname.equals("SWIFT"))
    		{
    			SwiftDoc doc = new SwiftDoc();
	    		SwiftParser swiftparser = new SwiftParser(doc);
	    		EditSwiftSpecDlg subsetdlg = new EditSwiftSpecDlg("", "", swiftparser, true, null);
	    		subsetdlg.setVisible(true); 
	    		opennewvec.add(subsetdlg);
	    		return subsetdlg;
    		}
    		else if(adaptorname.equals("HCFA1500") || adaptorname.equals("UB92"))
    		{
    			// Only HCFA1500 or UB92 reaches this branch, so the tests below always end with
    			// standard equal to adaptorname.
    			String standard = "HCFA1500";
    			if (adaptorname.equals("HCFA1500"))
    				standard = "HCFA1500";
    			else if (adaptorname.equals("UB92"))
    				standard = "UB92";
    			
    			ClaimDoc doc = new ClaimDoc();
    			doc.setStandard(standard);
    			ClaimParser claimparser = new ClaimParser(doc);	
	    		EditClaimSpecDlg subsetdlg = new EditClaimSpecDlg("", "", claimparser, true, null);
	    		subsetdlg.setVisible(true); 
	    		opennewvec.add(subsetdlg);
	    		return subsetdlg;
    		}
    		else if(adaptorname.equals("FIXML"))
    		{
    			FIXMLMessage msg = new FIXMLMessage();
	    		FIXMLParser fixparser = new FIXMLParser(msg);
	    		EditFIXMLSpecDlg subsetdlg = new EditFIXMLSpecDlg("", "", fixparser, true, null);
	    		subsetdlg.setVisible(true); 
	    		opennewvec.add(subsetdlg);
	    		return subsetdlg;
    		}
    		else if(adaptorname.equals("FIX"))
    		{
    			FIXDoc doc = new FIXDoc();
	    		FIXFlatParser fixparser = new FIXFlatParser(doc);
	    		EditFIXFlatSpecDlg subsetdlg = new EditFIXFlatSpecDlg("", "", fixparser, true, null);
	    		subsetdlg.setVisible(true); 
	    		opennewvec.add(subsetdlg);
	    		return subsetdlg;
    		}
    		else if(adaptorname.equals("RENVIDOR"))
    		{
    			RenvidorDoc doc = new RenvidorDoc();
	    		RenvidorParser parser = new RenvidorParser(doc);
	    		EditRenvidorSpecDlg subsetdlg = new EditRenvidorSpecDlg("", "", parser, true, null);
	    		subsetdlg.setVisible(true); 
	    		opennewvec.add(subsetdlg);
	    		return subsetdlg;
    		}
    	    else
    	    {
    	    	// Any adaptor name not matched above lands here and opens an EDI editor. Only EDI
    	    	// (EDIFACT) selects EDIFACT; every other name, including unknown ones, keeps X12.
    	    	String standard = "X12";
    	    	if(adaptorname.equals("EDI (X12)"))
	    			standard = "X12";
	    		else if(adaptorname.equals("EDI (EDIFACT)"))
	    			standard = "EDIFACT";
    	    	GxmlDoc doc = new GxmlDoc();
    	    	doc.setStandard(standard);
	    		EdiParser ediparser = new EdiParser(doc);
	    		EditEdiSpecDlg subsetdlg = new EditEdiSpecDlg("", "", ediparser, true, null);
	    		subsetdlg.setVisible(true); 
	    		opennewvec.add(subsetdlg);
	    		return subsetdlg;
    	    }
    	}
    	else
    	{
    		// Repository reference: the editor is tied to the reference string and registered in
    		// openobjmap, so a repeat open finds it.
    		if(pathname.startsWith("xmldb:ref:"))
    		{
    			String docname = null;
    			ICollection cnn = null;
    			String path = null;
    		
    			int pos = pathname.lastIndexOf("/");
    			// With no slash after index 0, docname and path stay null, and string
    			// concatenation below turns the connect string into Database=null.
    			if(pos > 0)
    			{
					docname = pathname.substring(pos+1);
					// collection path lies between the reference prefix and the document name
					path = pathname.substring(10+3,pos);
    			}
    			try
        		{
    				// The connection is made before the open-window check, so even a reference
    				// that already has a window needs a working connection before that window is
    				// brought forward.
    				RepositoryManager rm = new RepositoryManager();
        			rm.setRepositoryType("FILESYSTEM");
        			String conString = "Database=";
					conString += path; 
        			cnn = rm.Connect(conString);	 					
            	}
            	catch(RepositoryException e)
            	{
  
 				    // The exception message fills the placeholder of the localised
 				    // msg.fail.coll.path text. The user sees an error dialog, and null is returned
 				    // without touching openobjmap.
 				    Object[] arguments = {e.getMessage()};		    
 				    String result = MessageFormat.format(Tools.getResString("msg.fail.coll.path"), arguments);
                    JOptionPane.showMessageDialog(null, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
                    return null;
            	}
    			
    			// The cast assumes every value in openobjmap is a Frame. Setting NORMAL restores a
    			// minimised window before toFront raises it, and the same instance is returned to
    			// the caller.
    			Frame openwin = (Frame)openobjmap.get(pathname);
            	if(openwin != null)
            	{
            		openwin.setExtendedState(Frame.NORMAL);
            		openwin.toFront();
            		return openwin;
            	}
            	
    			DesignerLogParser parser = new DesignerLogParser(cnn, docname);
            	// Schema type codes: 0 EDI, 1 IDoc, 2 HL7 with the older editor, 3 SWIFT, 4 claim,
            	// 5 FIX flat, 6 FIXML, 7 RENVIDOR, 8 HL7 v2. Any other code falls through to the
            	// final return null.
            	if(parser.getSchemaType() == 0)
	    		{
            		// Repository editors get the reference as their path and no parser. Each is
            		// put in openobjmap before it is shown, so the map already holds it when it
            		// appears.
            		EditEdiSpecDlg subdlg = new EditEdiSpecDlg("", pathname, null, true, null);
            		openobjmap.put(pathname, subdlg);
            		subdlg.setVisible(true);
            		return subdlg;
    			} 
            	else if(parser.getSchemaType() == 7)
        		{
            		EditRenvidorSpecDlg subdlg = new EditRenvidorSpecDlg("", pathname, null, true, null);
            		openobjmap.put(pathname, subdlg);
            		subdlg.setVisible(true);
            		return subdlg;
    			} 
            	else if(parser.getSchemaType() == 1)
    			{
            		EditIDocSpecDlg subdlg = new EditIDocSpecDlg("", pathname, null, true, null);
            		openobjmap.put(pathname, subdlg);
            		subdlg.setVisible(true);
            		return subdlg;
    			}
	    		else if(parser.getSchemaType() == 2)
    			{
	    			// Type 2 opens the older HL7 editor without any library check; type 8 below
	    			// asks for the HL7 libraries first.
	    			EditHL7SpecDlg subdlg = new EditHL7SpecDlg("", pathname, null, true, null);
	        		openobjmap.put(pathname, subdlg);
	        		subdlg.setVisible(true);
	        		return subdlg;
    			}
	    		else if(parser.getSchemaType() == 8)
    			{
	    			// Same library check as for a new HL7 design; if the user does not confirm it,
	    			// nothing is added to openobjmap.
	    			if(!SchemaLibrary.isHL7Libs())
	    			{
		        		final SchemaLibrary dlg = new SchemaLibrary(null);
			    		dlg.addComponentListener(new ComponentAdapter() 
			    		{
							public void componentResized(ComponentEvent e) {
								Dimension sz = dlg.getSize();
								dlg.setSize((int)sz.getWidth(), SchemaLibrary.getIniHeight());					
							}
			    		});
			    		dlg.setVisible(true);
			    		if (SchemaLibrary.isOK == false)	    			
			    			return null;
	    			}    
	    			EditHL7SpecV2Dlg subdlg = new EditHL7SpecV2Dlg("", pathname, null, true, null);
	        		openobjmap.put(pathname, subdlg);
	        		subdlg.setVisible(true);
	        		return subdlg;
    			}
	    		else if(parser.getSchemaType() == 3)
    			{
	    			EditSwiftSpecDlg subdlg = new EditSwiftSpecDlg("", pathname, null, true, null);
	        		openobjmap.put(pathname, subdlg);
	        		subdlg.setVisible(true);
	        		return subdlg;
    			}
	    		else if(parser.getSchemaType() == 4)
    			{
	    			EditClaimSpecDlg subdlg = new EditClaimSpecDlg("", pathname, null, true, null);
	        		openobjmap.put(pathname, subdlg);
	        		subdlg.setVisible(true);
	        		return subdlg;
    			}
	    		else if(parser.getSchemaType() == 6)
    			{
	    			EditFIXMLSpecDlg subdlg = new EditFIXMLSpecDlg("", pathname, null, true, null);
	        		openobjmap.put(pathname, subdlg);
	        		subdlg.setVisible(true);
	        		return subdlg;
    			}
	    		else if(parser.getSchemaType() == 5)
    			{
	    			EditFIXFlatSpecDlg subdlg = new EditFIXFlatSpecDlg("", pathname, null, true, null);
	        		openobjmap.put(pathname, subdlg);
	        		subdlg.setVisible(true);
	        		return subdlg;
    			}
    		}
    		else
    		{
    			// Local schema file: DesignerLogParser is used here only to read the schema type.
    			// The matching parser then loads the file itself, and the editor is given an empty
    			// path.
    			DesignerLogParser parser = new DesignerLogParser(pathname);
            	if(parser.getSchemaType() == 0)
				{
            		EdiParser gxmldoc = new EdiParser(pathname);
            		EditEdiSpecDlg subsetdlg = new EditEdiSpecDlg("", "", gxmldoc, true, null);
            		subsetdlg.setVisible(true);  
            		opennewvec.add(subsetdlg);
            		return subsetdlg;
				} 
				else if(parser.getSchemaType() == 1)
				{
					IDocXSchemaParser idocdoc = new IDocXSchemaParser(pathname);
            		EditIDocSpecDlg subsetdlg = new EditIDocSpecDlg("", "", idocdoc, true, null);
            		subsetdlg.setVisible(true);  
            		opennewvec.add(subsetdlg);
            		return subsetdlg;
				}
				else if(parser.getSchemaType() == 2)
				{
					// Type 2 uses the parser from the hl7 package, not the imported
					// hl7v2.HL7Parser that type 8 uses.
					hl7.HL7Parser hl7doc = new hl7.HL7Parser(pathname);
            		EditHL7SpecDlg subsetdlg = new EditHL7SpecDlg("", "", hl7doc, true, null);
            		subsetdlg.setVisible(true);  
            		opennewvec.add(subsetdlg);
            		return subsetdlg;
				} 
	    		else if(parser.getSchemaType() == 8)
    			{
	    			if(!SchemaLibrary.isHL7Libs())
	    			{
		        		final SchemaLibrary dlg = new SchemaLibrary(null);
			    		dlg.addComponentListener(new ComponentAdapter() 
			    		{
							public void componentResized(ComponentEvent e) {
								Dimension sz = dlg.getSize();
								dlg.setSize((int)sz.getWidth(), SchemaLibrary.getIniHeight());					
							}
			    		});
			    		dlg.setVisible(true);
			    		if (SchemaLibrary.isOK == false)	    			
			    			return null;
	    			}    
	    			HL7Parser hl7doc = new HL7Parser(pathname);
            		EditHL7SpecV2Dlg subsetdlg = new EditHL7SpecV2Dlg("", "", hl7doc, true, null);
            		subsetdlg.setVisible(true);  
            		opennewvec.add(subsetdlg);
            		return subsetdlg;	    			
    			}
				else if(parser.getSchemaType() == 3)
				{
					SwiftParser swiftdoc = new SwiftParser(pathname);
            		EditSwiftSpecDlg subsetdlg = new EditSwiftSpecDlg("", "", swiftdoc, true, null);
            		subsetdlg.setVisible(true);  
            		opennewvec.add(subsetdlg);
            		return subsetdlg;
					
				} 
				else if(parser.getSchemaType() == 4)
				{
					ClaimParser doc = new ClaimParser(pathname);
            		EditClaimSpecDlg subsetdlg = new EditClaimSpecDlg("", "", doc, true, null);
            		subsetdlg.setVisible(true);  
            		opennewvec.add(subsetdlg);
            		return subsetdlg;
					
				} 
				else if(parser.getSchemaType() == 6)
				{
					FIXMLParser doc = new FIXMLParser(pathname);
            		EditFIXMLSpecDlg subsetdlg = new EditFIXMLSpecDlg("", "", doc, true, null);
            		subsetdlg.setVisible(true);  
            		opennewvec.add(subsetdlg);
            		return subsetdlg;
					
				} 
				else if(parser.getSchemaType() == 5)
				{
					FIXFlatParser doc = new FIXFlatParser(pathname);
            		EditFIXFlatSpecDlg subsetdlg = new EditFIXFlatSpecDlg("", "", doc, true, null);
            		subsetdlg.setVisible(true);  
            		opennewvec.add(subsetdlg);
            		return subsetdlg;
				} 
    			else if(parser.getSchemaType() == 7)
    			{
    				RenvidorParser doc = new RenvidorParser(pathname);
            		EditRenvidorSpecDlg subsetdlg = new EditRenvidorSpecDlg("", "", doc, true, null);
            		subsetdlg.setVisible(true);  
            		opennewvec.add(subsetdlg);
            		return subsetdlg;
    			}
    		}
    	}
    	// Reached only when a repository reference or a local file has a schema type without a
    	// branch; every new-design name is handled by the final else above.
    	return null;
    }
    
    /**
     * Returns the document path of a recognised editor. Only the nine editor types tested below are
     * recognised; any other object, or null, gives an empty string.
     */
    static String getPathname(Object obj)
    {
    	if(obj instanceof EditIDocSpecDlg)
		{
			EditIDocSpecDlg dlg = (EditIDocSpecDlg)obj;
			return dlg.getDocPath();
		}
		else if(obj instanceof EditEdiSpecDlg)
		{
			EditEdiSpecDlg dlg = (EditEdiSpecDlg)obj;
			return dlg.getDocPath();
		}
		else if(obj instanceof EditHL7SpecDlg)
		{
			EditHL7SpecDlg dlg = (EditHL7SpecDlg)obj;
			return dlg.getDocPath();
		}
		else if(obj instanceof EditSwiftSpecDlg)
		{
			EditSwiftSpecDlg dlg = (EditSwiftSpecDlg)obj;
			return dlg.getDocPath();
		}
		else if(obj instanceof EditClaimSpecDlg)
		{
			EditClaimSpecDlg dlg = (EditClaimSpecDlg)obj;
			return dlg.getDocPath();
		}
		else if(obj instanceof EditFIXMLSpecDlg)
		{
			EditFIXMLSpecDlg dlg = (EditFIXMLSpecDlg)obj;
			return dlg.getDocPath();
		}
		else if(obj instanceof EditFIXFlatSpecDlg)
		{
			EditFIXFlatSpecDlg dlg = (EditFIXFlatSpecDlg)obj;
			return dlg.getDocPath();
		}
		else if(obj instanceof EditRenvidorSpecDlg)
		{
			EditRenvidorSpecDlg dlg = (EditRenvidorSpecDlg)obj;
			return dlg.getDocPath();
		}
		else if(obj instanceof EditHL7SpecV2Dlg)
		{
			EditHL7SpecV2Dlg dlg = (EditHL7SpecV2Dlg)obj;
			return dlg.getDocPath();
		}

    	return "";
    }
    
    /**
     * Calls closeWindow on a recognised editor; any other object, including null, is ignored.
     * Nothing here removes the editor from openobjmap or opennewvec.
     */
    static void closeDesign(Object obj)
    {
    	if(obj instanceof EditIDocSpecDlg)
		{
			EditIDocSpecDlg dlg = (EditIDocSpecDlg)obj;
			dlg.closeWindow();
		}
		else if(obj instanceof EditEdiSpecDlg)
		{
			EditEdiSpecDlg dlg = (EditEdiSpecDlg)obj;
			dlg.closeWindow();
		}
		else if(obj instanceof EditHL7SpecDlg)
		{
			EditHL7SpecDlg dlg = (EditHL7SpecDlg)obj;
			dlg.closeWindow();
		}
		else if(obj instanceof EditSwiftSpecDlg)
		{
			EditSwiftSpecDlg dlg = (EditSwiftSpecDlg)obj;
			dlg.closeWindow();
		}
		else if(obj instanceof EditClaimSpecDlg)
		{
			EditClaimSpecDlg dlg = (EditClaimSpecDlg)obj;
			dlg.closeWindow();
		}
		else if(obj instanceof EditFIXMLSpecDlg)
		{
			EditFIXMLSpecDlg dlg = (EditFIXMLSpecDlg)obj;
			dlg.closeWindow();
		}		
		else if(obj instanceof EditFIXFlatSpecDlg)
		{
			EditFIXFlatSpecDlg dlg = (EditFIXFlatSpecDlg)obj;
			dlg.closeWindow();
		}
		else if(obj instanceof EditRenvidorSpecDlg)
		{
			EditRenvidorSpecDlg dlg = (EditRenvidorSpecDlg)obj;
			dlg.closeWindow();
		}
		else if(obj instanceof EditHL7SpecV2Dlg)
		{
			EditHL7SpecV2Dlg dlg = (EditHL7SpecV2Dlg)obj;
			dlg.closeWindow();
		}
    }
    
    /**
     * Returns the editor's saveDocSchema result for into_file, or false for any unrecognised
     * object. A false result alone does not tell the caller which of the two happened.
     */
    static boolean saveDesign(Object obj, String into_file)
    {
    	if(obj instanceof EditIDocSpecDlg)
		{
			EditIDocSpecDlg dlg = (EditIDocSpecDlg)obj;
			return dlg.saveDocSchema(into_file);
		}
		else if(obj instanceof EditEdiSpecDlg)
		{
			EditEdiSpecDlg dlg = (EditEdiSpecDlg)obj;
			return dlg.saveDocSchema(into_file);
		}
		else if(obj instanceof EditHL7SpecDlg)
		{
			EditHL7SpecDlg dlg = (EditHL7SpecDlg)obj;
			return dlg.saveDocSchema(into_file);
		}
		else if(obj instanceof EditSwiftSpecDlg)
		{
			EditSwiftSpecDlg dlg = (EditSwiftSpecDlg)obj;
			return dlg.saveDocSchema(into_file);
		}
		else if(obj instanceof EditClaimSpecDlg)
		{
			EditClaimSpecDlg dlg = (EditClaimSpecDlg)obj;
			return dlg.saveDocSchema(into_file);
		}
		else if(obj instanceof EditFIXMLSpecDlg)
		{
			EditFIXMLSpecDlg dlg = (EditFIXMLSpecDlg)obj;
			return dlg.saveDocSchema(into_file);
		}
		else if(obj instanceof EditFIXFlatSpecDlg)
		{
			EditFIXFlatSpecDlg dlg = (EditFIXFlatSpecDlg)obj;
			return dlg.saveDocSchema(into_file);
		}
		else if(obj instanceof EditRenvidorSpecDlg)
		{
			EditRenvidorSpecDlg dlg = (EditRenvidorSpecDlg)obj;
			return dlg.saveDocSchema(into_file);
		}
		else if(obj instanceof EditHL7SpecV2Dlg)
		{
			EditHL7SpecV2Dlg dlg = (EditHL7SpecV2Dlg)obj;
			return dlg.saveDocSchema(into_file);
		}
    	
    	return false;
    }
    
    /**
     * Reports the editor's changed flag; null or an unrecognised object reads as unmodified.
     */
    static boolean getModified(Object obj)
    {
    	if(obj instanceof EditIDocSpecDlg)
		{
			EditIDocSpecDlg dlg = (EditIDocSpecDlg)obj;
			return dlg.getIsChanged();
		}
		else if(obj instanceof EditEdiSpecDlg)
		{
			EditEdiSpecDlg dlg = (EditEdiSpecDlg)obj;
			return dlg.getIsChanged();
		}
		else if(obj instanceof EditHL7SpecDlg)
		{
			EditHL7SpecDlg dlg = (EditHL7SpecDlg)obj;
			return dlg.getIsChanged();
		}
		else if(obj instanceof EditSwiftSpecDlg)
		{
			EditSwiftSpecDlg dlg = (EditSwiftSpecDlg)obj;
			return dlg.getIsChanged();
		}
		else if(obj instanceof EditClaimSpecDlg)
		{
			EditClaimSpecDlg dlg = (EditClaimSpecDlg)obj;
			return dlg.getIsChanged();
		}
		else if(obj instanceof EditFIXMLSpecDlg)
		{
			EditFIXMLSpecDlg dlg = (EditFIXMLSpecDlg)obj;
			return dlg.getIsChanged();
		}	
		else if(obj instanceof EditFIXFlatSpecDlg)
		{
			EditFIXFlatSpecDlg dlg = (EditFIXFlatSpecDlg)obj;
			return dlg.getIsChanged();
		}
		else if(obj instanceof EditRenvidorSpecDlg)
		{
			EditRenvidorSpecDlg dlg = (EditRenvidorSpecDlg)obj;
			return dlg.getIsChanged();
		}
		else if(obj instanceof EditHL7SpecV2Dlg)
		{
			EditHL7SpecV2Dlg dlg = (EditHL7SpecV2Dlg)obj;
			// The HL7 v2 editor's accessor is spelled in lower case, unlike the other eight editor
			// types.
			return dlg.getischanged();
		}
    	return false;
    }
    
    /**
     * Has no effect on objects other than the nine editor types tested below.
     */
    static void setModified(Object obj, boolean new_val)
    {
    	if(obj instanceof EditIDocSpecDlg)
		{
			EditIDocSpecDlg dlg = (EditIDocSpecDlg)obj;
			dlg.setIsChanged(new_val);
		}
		else if(obj instanceof EditEdiSpecDlg)
		{
			EditEdiSpecDlg dlg = (EditEdiSpecDlg)obj;
			dlg.setIsChanged(new_val);
		}
		else if(obj instanceof EditHL7SpecDlg)
		{
			EditHL7SpecDlg dlg = (EditHL7SpecDlg)obj;
			dlg.setIsChanged(new_val);
		}
		else if(obj instanceof EditSwiftSpecDlg)
		{
			EditSwiftSpecDlg dlg = (EditSwiftSpecDlg)obj;
			dlg.setIsChanged(new_val);
		}
		else if(obj instanceof EditClaimSpecDlg)
		{
			EditClaimSpecDlg dlg = (EditClaimSpecDlg)obj;
			dlg.setIsChanged(new_val);
		}
		else if(obj instanceof EditFIXMLSpecDlg)
		{
			EditFIXMLSpecDlg dlg = (EditFIXMLSpecDlg)obj;
			dlg.setIsChanged(new_val);
		}		
		else if(obj instanceof EditFIXFlatSpecDlg)
		{
			EditFIXFlatSpecDlg dlg = (EditFIXFlatSpecDlg)obj;
			dlg.setIsChanged(new_val);
		}
		else if(obj instanceof EditRenvidorSpecDlg)
		{
			EditRenvidorSpecDlg dlg = (EditRenvidorSpecDlg)obj;
			dlg.setIsChanged(new_val);
		}
		else if(obj instanceof EditHL7SpecV2Dlg)
		{
			EditHL7SpecV2Dlg dlg = (EditHL7SpecV2Dlg)obj;
			// As in getModified, the HL7 v2 editor's setter uses the lower-case name.
			dlg.setischanged(new_val);
		}
    }
}
