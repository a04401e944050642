/*
 * Loads the designer's settings from a per-user properties file once, when the class loads, and
 * exposes them through static getters and setters over one shared Properties object. The static
 * initializer builds three directories from ini entries, Config properties and the user's home: a
 * sample directory, a user settings directory and a shared license directory. If the user settings
 * file is absent, it first copies the one from the install path, then loads it. Setters change
 * only the in-memory values, and nothing reaches disk until saveSettings rewrites the whole file.
 * Numeric getters fall back to fixed defaults when a value is missing or not an integer.
 */
package common;

import com.pervasive.cosmos.Config;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Settings used by the designers.
 */

public class DesignerSettings {
    // Constant
    public static final String REPOSITORYXML = "Repositories.xml";

    // Property file names
    private static final String PROPFILE = "designer.properties";
    // Property names
    private static final String X = "x";
    private static final String Y = "y";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String HX = "hx";
    private static final String HY = "hy";
    private static final String HWIDTH = "hwidth";
    private static final String HHEIGHT = "hheight";
    private static final String CURDIR = "currentdir";
    private static final String WORKSPACE = "workspace";
    private static final String HELPFILE = "helpfile";
    private static final String WEBBROWSER = "helpbrowser";
    private static final String STATUSBAR = "statusbar";
    private static final String EDISEGLIB = "ediseglib";
    private static final String EDICODELIB = "edicodelib";
    private static final String HL7SEGLIB = "hl7seglib";
    private static final String HL7FLDLIB = "hl7fldlib";
    private static final String HL7CODELIB = "hl7codelib";
    private static final String HCFA1500RECLIB = "hcfa1500reclib";
    private static final String UB92RECLIB = "ub92reclib";
    private static final String WD0 = "wd0";
    private static final String WD1 = "wd1";
    private static final String WD2 = "wd2";
    private static final String WD3 = "wd3";
    private static final String WD4 = "wd4";
    private static final String WD5 = "wd5";
    private static final String WD6 = "wd6";
    private static final String WD7 = "wd7";
    private static final String WD8 = "wd8";
    private static final String WD9 = "wd9";
    private static final String VERSION = "version";
    private static final String SERIALNUM = "serialnumber";
    private static final String LICENSEFILE = "licensefile";
    private static final String LICDATE = "licdate";
    private static final String DIVIDER = "divider";
    /**
     * File name looked up in the user settings directory by getWorkSpace when no workspace
     * property is stored.
     */
    private static final String WORKSPACESXML = "Workspaces.xml";

    // Loaded settings and directories
    private static Properties settings;
    /**
     * Path built as user home, company name and a fixed application folder; the static initializer
     * creates the last level if it is absent.
     */
    private static String sampledir = "";
    private static String userdir = "";
    /**
     * Ends with a separator, like userdir, so file names can be appended directly, as
     * getDirLicenseFile does.
     */
    private static String sharelicdir = "";

    /** Static initialization */
    static {
        // Config supplies the per-user and shared application-data roots; WindowsIni supplies the
        // company name, product title and install path used below.
        Config c = Config.getInstance();
        String userapp = c.getProperty("config.com.pervasive.cosmos.user_appdata");
        String user = System.getProperty("user.home");
        String sharedapp = c.getProperty("config.com.pervasive.cosmos.shared_appdata");

        // Get user dir for samples
        String company = WindowsIni.getIniFileEntry("CompanyName");
        String app = "DocumentSchemaDesigner";
        sampledir = user
                + File.separator + company
                + File.separator + app;
        if (!new File(sampledir).exists()) {
            new File(sampledir).mkdir();
        }

        // Get user dir
        String prodshort = WindowsIni.getIniFileEntry("ProdTitleShort");
        // Remove space if any
        prodshort = prodshort.replaceAll("\\s", "");
        userdir = userapp
                + File.separator +company
                + File.separator + prodshort
                + File.separator + "Common"
                + File.separator + "Settings"+File.separator;
        // Get shared dir for license file
        sharelicdir = sharedapp
                + File.separator + company
                + File.separator + prodshort
                + File.separator + "Common"
                + File.separator + "License"+File.separator;
        // get install dir to copy settings file if it does not exist
        String installdir = WindowsIni.getIniFileEntry("InstallPath")+File.separator;
        
        // If settings file does not exist, copy the root to user directory
        try {
            // The copy happens only when the user file is absent, so a user's saved settings are
            // never overwritten by the install defaults.
            if (!new File(userdir+PROPFILE).exists()) {
                // Create directory if it is not exist
                if (!new File(userdir).exists()) {
                    // mkdirs creates every missing level of the nested Settings path, which a
                    // single mkdir could not.
                    new File(userdir).mkdirs();
                }
                copyFile(new File(installdir+PROPFILE), new File(userdir+PROPFILE));
            }

        // Setup properties
        settings = new Properties();
        FileInputStream sf = new FileInputStream(userdir+PROPFILE);
        settings.load(sf);
        } catch (IOException e) {
            // Any I/O failure while copying or loading shows the settings file path in an error
            // dialog and ends the process, so no getter runs against settings that were never
            // loaded.
            Object[] arguments =  { userdir+PROPFILE };
            String result = MessageFormat.format(Tools.getResString("msg.fail.find.dsd.propfile"), arguments);
            JOptionPane.showMessageDialog(null,result,
                            Tools.getResString("msg.file.error"),
                            JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

    }

    // Retrieval from property file
    public static String getLicDate() { return settings.getProperty(LICDATE); }
    /**
     * Like every setter here, this only updates the shared Properties; the value persists only
     * after saveSettings.
     */
    public static void setLicDate(String date) { settings.put(LICDATE, date); }
    public static String getVersion() { return settings.getProperty(VERSION); }
    public static void setVersion(String version) { settings.put(VERSION, version); }
    public static String getSerialNumber() { return settings.getProperty(SERIALNUM); }
    public static void setSerialNumber(String snumber) { settings.put(SERIALNUM, snumber); }
    public static String getHelpFile() { return settings.getProperty(HELPFILE); }
    public static String getWebBrowser() {return settings.getProperty(WEBBROWSER);}
    public static void setWebBrowser(String helpbrowser) {settings.put(WEBBROWSER,helpbrowser);}
    public static String getEdiCodeLib() { return settings.getProperty(EDICODELIB); }
    public static void setEdiCodeLib(String codelib) { settings.put(EDICODELIB ,codelib); }
    public static String getHL7CodeLib() { return settings.getProperty(HL7CODELIB); }
    public static void setHL7CodeLib(String codelib) { settings.put(HL7CODELIB,codelib); }
    public static String getHCFA1500RecLib() { return settings.getProperty(HCFA1500RECLIB); }
    public static void setHCFA1500RecLib(String lib) { settings.put(HCFA1500RECLIB, lib); }
    public static String getUB92RecLib() { return settings.getProperty(UB92RECLIB); }
    public static void setUB92RecLib(String lib) { settings.put(UB92RECLIB, lib); }
    public static String getHL7FldLib() { return settings.getProperty(HL7FLDLIB); }
    public static void setHL7FldLib(String lib) { settings.put(HL7FLDLIB, lib); }
    public static String getHL7SegLib() { return settings.getProperty(HL7SEGLIB); }
    public static void setHL7SegLib(String lib) { settings.put(HL7SEGLIB, lib); }
    /**
     * Returns an empty string rather than null when no license file is stored, so callers can test
     * length without a null check.
     */
    public static String getPropLicenseFile() {
    	String lic = settings.getProperty(LICENSEFILE);
    	if (lic==null) return "";
    	return lic;
    }
    /**
     * File.list returns null when the directory does not exist or cannot be read; otherwise the
     * first name is taken, and File.list does not specify any order.
     */
    public static String getDirLicenseFile() {
    	String[] list = new File(sharelicdir).list();
    	//Return empty string if there is no key file installed in shared lic directory
    	if (list==null || list.length==0) return "";
    	return sharelicdir+list[0];
    }
    public static String getSharedLicenseDir() { return sharelicdir; }
    public static void setPropLicenseFile(String file) { settings.put(LICENSEFILE,file); }
    public static String getEdiSegLib() { return settings.getProperty(EDISEGLIB); }
    public static void setEdiSegLib(String seglib) { settings.put(EDISEGLIB,seglib); }
    /**
     * A stored "." is resolved to the canonical path of the process working directory; unlike
     * getWorkSpace, the resolved path is not written back.
     */
    public static String getCurrentDir() {
    	String tpl = settings.getProperty(CURDIR);
		try {
			if (tpl.compareTo(".")==0)
				tpl = new File(".").getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return tpl;
    }
    public static void setCurrentDir(String dir) { settings.put(CURDIR,dir); }
    public static String getSampleDir() { return sampledir;}
    /**
     * Resolution order: the stored workspace property, then the workspace named in Workspaces.xml
     * in the user settings directory, then ".".
     */
    public static String getWorkSpace() {
        String sch = settings.getProperty(WORKSPACE);
        if (sch==null) {
        	sch = userdir+WORKSPACESXML;
            if (new File(sch).exists())
                sch = new WorkSpaceXmlParser(sch).getWorkSpace();
            else
                sch = ".";
        }
		try {
			// A "." result is replaced by the canonical working directory and saved to disk at
			// once. Any other unsaved setting changes are written out at the same time.
			if (sch.compareTo(".")==0) {
				sch = new File(".").getCanonicalPath();
				setWorkSpace(sch);
				saveSettings();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        return sch;
    }
    public static void setWorkSpace(String dir) { settings.put(WORKSPACE,dir); }
    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric value, so a missing
     * or bad wd0 yields 20. getWD1 to getWD9 follow the same pattern with the same default.
     */
    public static int getWD0() {
        int i = 20;
        try {
            i = Integer.parseInt(settings.getProperty(WD0));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }
    public static void setWD0(int w) { settings.put(WD0,String.valueOf(w)); }
    public static int getWD1() {
        int i = 20;
        try {
            i = Integer.parseInt(settings.getProperty(WD1));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }
    public static void setWD1(int w) { settings.put(WD1,String.valueOf(w)); }
    public static int getWD2() {
        int i = 20;
        try {
            i = Integer.parseInt(settings.getProperty(WD2));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }
    public static void setWD2(int w) { settings.put(WD2,String.valueOf(w)); }
    public static int getWD3() {
        int i = 20;
        try {
            i = Integer.parseInt(settings.getProperty(WD3));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }
    public static void setWD3(int w) { settings.put(WD3,String.valueOf(w)); }
    public static int getWD4() {
        int i = 20;
        try {
            i = Integer.parseInt(settings.getProperty(WD4));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }
    public static void setWD4(int w) { settings.put(WD4,String.valueOf(w)); }
    public static int getWD5() {
        int i = 20;
        try {
            i = Integer.parseInt(settings.getProperty(WD5));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }
    public static void setWD5(int w) { settings.put(WD5,String.valueOf(w)); }
    public static int getWD6() {
        int i = 20;
        try {
            i = Integer.parseInt(settings.getProperty(WD6));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }
    public static void setWD6(int w) { settings.put(WD6,String.valueOf(w)); }
    public static int getWD7() {
        int i = 20;
        try {
            i = Integer.parseInt(settings.getProperty(WD7));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }
    public static void setWD7(int w) { settings.put(WD7,String.valueOf(w)); }
    public static int getWD8() {
        int i = 20;
        try {
            i = Integer.parseInt(settings.getProperty(WD8));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }
    public static void setWD8(int w) { settings.put(WD8,String.valueOf(w)); }
    public static int getWD9() {
        int i = 20;
        try {
            i = Integer.parseInt(settings.getProperty(WD9));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }
    public static void setWD9(int w) { settings.put(WD9,String.valueOf(w)); }
    /**
     * Default frame bounds are x 50, y 20, width 700, height 500. The fields are parsed in order,
     * and the first failure stops parsing; for example, x=10 and y=30 with width missing gives
     * (10, 30, 700, 500).
     */
    public static Rectangle getBounds() {
        Rectangle bounds = new Rectangle(50,20,700,500);
        try {
            bounds.x = Integer.parseInt(settings.getProperty(X));
            bounds.y = Integer.parseInt(settings.getProperty(Y));
            bounds.width = Integer.parseInt(settings.getProperty(WIDTH));
            bounds.height = Integer.parseInt(settings.getProperty(HEIGHT));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return bounds;
    }
    /**
     * Writes all four components as decimal strings under the same keys getBounds reads.
     */
    public static void setBounds(Rectangle bounds) {
        settings.put(X,String.valueOf(bounds.x));
        settings.put(Y,String.valueOf(bounds.y));
        settings.put(WIDTH,String.valueOf(bounds.width));
        settings.put(HEIGHT,String.valueOf(bounds.height));
    }
    /**
     * Same parse-with-defaults scheme as getBounds, using the separate hx, hy, hwidth and hheight
     * keys.
     */
    public static Rectangle getHBounds() {
        Rectangle bounds = new Rectangle(50,20,700,500);
        try {
            bounds.x = Integer.parseInt(settings.getProperty(HX));
            bounds.y = Integer.parseInt(settings.getProperty(HY));
            bounds.width = Integer.parseInt(settings.getProperty(HWIDTH));
            bounds.height = Integer.parseInt(settings.getProperty(HHEIGHT));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return bounds;
    }
    public static void setHBounds(Rectangle bounds) {
        settings.put(HX,String.valueOf(bounds.x));
        settings.put(HY,String.valueOf(bounds.y));
        settings.put(HWIDTH,String.valueOf(bounds.width));
        settings.put(HHEIGHT,String.valueOf(bounds.height));
    }
    /**
     * Falls back to 200 when the divider value is missing or not an integer.
     */
    public static int getDivider() {
        int i = 200;
        try {
            i = Integer.parseInt(settings.getProperty(DIVIDER));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }
    public static void setDivider(int w) { settings.put(DIVIDER,String.valueOf(w)); }
    /**
     * Boolean.parseBoolean is true only for "true", ignoring case, so a missing or misspelled
     * value reads as false.
     */
    public static boolean getStatusBar() { return Boolean.parseBoolean(settings.getProperty(STATUSBAR)); }
    public static void setStatusBar(boolean bar) { settings.put(STATUSBAR,Boolean.toString(bar)); }

    /**
     * Rewrites the whole user settings file with every property currently held; Properties.store
     * adds the header comment and a timestamp line. Failures are only printed.
     */
    public static void saveSettings() {
        try {
            File file = new File(userdir+PROPFILE);
            FileOutputStream sf = new FileOutputStream(file);
            settings.store(sf,"initial settings");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /** Copy a file */
       private static void copyFile(File srcFile, File destFile)
               throws IOException {
           // Streams the file through a 4096-byte buffer until read returns -1 at end of stream.
           InputStream in = new FileInputStream(srcFile);
           OutputStream out = new FileOutputStream(destFile);
           int  bufferSize=4096;
           byte[] buffer = new byte[bufferSize];
           int bytesRead;

           while ((bytesRead = in.read(buffer)) >= 0) {
               out.write(buffer,0,bytesRead);
           }

           out.close();
           in.close();
       }

}
