package common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * Title:        Tools
 * Description:  Some common use tool class
 */
public class Tools {

    // String resource load from properties files dsd.properties
    private static ResourceBundle resources;

    private static final String splashImageName = "DSDSplash.jpg";
    private static final String splashImageFolder = "SplashImages";

    // static block to initiate ResourceBundle with locale resource
    static {
        try {
            // If the bundle cannot be found, the error is printed and shown in a dialog, and
            // resources stays null.
            resources = ResourceBundle.getBundle("resources.dsd", Locale.getDefault());
        }
        catch (MissingResourceException mre) {
            System.err.println( "resources/dsd.properties not found" );
            JOptionPane.showMessageDialog(null, "resources/dsd.properties not found!!!", "dsd.properties error!!!", JOptionPane.ERROR_MESSAGE);
        }
    }

    /*
     * Get String resource from dsd.properties file
     *
     * @param key   key of String
     * @return      String with key
     *              ??? if no such String with key
     */
    public static String getResString(String key) {
        try {
            return(resources.getString(key));
        }
        catch (MissingResourceException mre) {
            // A missing key yields the visible marker "???" instead of an exception, so a label
            // with a wrong key still renders.
            return "???";
        }
    }

    /**
     * Convert local time to GMT time in xml date/datetime schema types format.
     *
     * @param localtime Local Time in "yyyy-mm-dd hh:mm:ss" format
     * @return          GMT Time in "yyyy-mm-ddThh:mm:ssZ" format
     */
    public static String local2GMT(String localtime) {
        //Get local time
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        // The text is read in the default time zone, so the instant depends on the machine's zone
        // setting.
        Date date = format.parse(localtime, new ParsePosition(0));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        //Convert to GMT
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

        //Get GMT time formated in yyyy-mm-ddThh:mm:ssZ
        String strDate = "" + calendar.get(Calendar.YEAR) + "-" + addZero2String(calendar.get(Calendar.MONTH) + 1) + "-"
            + addZero2String(calendar.get(Calendar.DAY_OF_MONTH)) + "T" + addZero2String(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
            + addZero2String(calendar.get(Calendar.MINUTE)) + ":" + addZero2String(calendar.get(Calendar.SECOND)) + "Z";

        return strDate;
    }

    /**
     * Convert GMT time in xml date/datetime schema types format to local time.
     *
     * @param gmttime   GMT Time, maybe in one of following format:
     *                  "yyyy-mm-ddThh:mm:ssZ"
     *                  "mm/dd/yyyy"
     *                  "yyyy/mm/dd hh:mm:ss"
     *                  Any other format yields the current time.
     * @return          Local Time in "yyyy-mm-dd hh:mm:ss" format
     */
    public static String GMT2Local(String gmttime) {
        //gmttime likes "yyyy/mm/dd hh:mm:ss" or "mm/dd/yyyy"
        if ((gmttime.indexOf('/') > -1) && (gmttime.length() == 19)) {
            // The 19-character slash form is treated as already local. Only the slashes become
            // dashes, and no zone shift is applied.
            gmttime = gmttime.replace('/', '-');
            return gmttime;
        }
        else if ((gmttime.indexOf('/') > -1) && (gmttime.length() <= 10)) {
            // TODO Now, only consider the format looks like "mm/dd/yyyy"
            String month = "01";
            String day   = "01";
            String year  = "2000";

            StringTokenizer st = new StringTokenizer(gmttime, "/");
            if (st.hasMoreTokens()) month = st.nextToken();
            if (st.hasMoreTokens()) day = st.nextToken();
            if (st.hasMoreTokens()) year = st.nextToken();

            return year + "-" + addZero2String(month) + "-" + addZero2String(day)+ " 01:00:00";
        }
        else if (gmttime.length() != 20) {
            // unknown format, fall back to current time
            return getCurTime();
        }

        //Parse GMT time
        //replace 'T' and 'Z' with blank
        gmttime = gmttime.replace('T', ' ');
        // The blank left in place of 'Z' is matched by the trailing space in the pattern below.
        gmttime = gmttime.replace('Z', ' ');

        //Construct this GMT Time to GMT Calendar object
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd kk:mm:ss ");
        // The input is read as GMT, while Calendar.getInstance uses the default zone, so the
        // fields below are local time.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = format.parse(gmttime, new ParsePosition(0));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        //Get local time formated in yyyy-MM-dd hh:mm:ss
        String strDate = "" + calendar.get(Calendar.YEAR) + "-" + addZero2String(calendar.get(Calendar.MONTH) + 1) + "-"
            + addZero2String(calendar.get(Calendar.DAY_OF_MONTH)) + " " + addZero2String(calendar.get(Calendar.HOUR_OF_DAY))
            + ":" + addZero2String(calendar.get(Calendar.MINUTE)) + ":" + addZero2String(calendar.get(Calendar.SECOND));
        return strDate;
    }

    /**
     * Get current local time.
     *
     * @return  Current local time in "yyyy-mm-dd hh:mm:ss" format
     */
    public static String getCurTime() {
        Calendar rightNow = Calendar.getInstance();

        String strDate = "" + rightNow.get(Calendar.YEAR)+ "-" + addZero2String(rightNow.get(Calendar.MONTH) + 1) + "-"
            + addZero2String(rightNow.get(Calendar.DAY_OF_MONTH)) + " " + addZero2String(rightNow.get(Calendar.HOUR_OF_DAY))
            + ":" + addZero2String(rightNow.get(Calendar.MINUTE)) + ":" + addZero2String(rightNow.get(Calendar.SECOND));
        return strDate;
    }

    /**
     * Get new version from old version
     *
     * @param version   old version, most likely 1.0
     * @return          new version, most 1.1
     */
    public static String getNewVersion(String version) {
        // Only the part after the first '.' is incremented as an integer: "1.0" gives "1.1" and
        // "1.9" gives "1.10". A version without '.', or with a non-numeric tail such as "1.2.3",
        // throws.
        int idx = version.indexOf('.');
        String ipart = version.substring(0, idx);

        String fpart = version.substring(idx + 1);
        int ifp = Integer.parseInt(fpart);
        ifp++;
        fpart = "" + ifp;
        return ipart + "." + fpart;
    }

    /**
     * Escapes the XML markup characters of a value written as element text.
     */
    public static String escapeXml(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /*
     * Add zero string for date/time string format utility.
     *
     * @param in    input string with no leading zero
     * @return      out string with leading zero
     */
    private static String addZero2String(String in) {
        // An empty string gives "00", one character gets a leading "0" ("7" gives "07"), and
        // longer input is returned unchanged.
        String out = "";

        if (in.length() == 0) {
            out = out + "00";
        }
        else if (in.length() == 1) {
            out = out + "0";
        }

        out = out + in;
        return out;
    }

    /*
     * Add zero string for date/time string format utility.
     *
     * @param in    input integer with no leading zero
     * @return      out string with leading zero
     */
    private static String addZero2String(int in) {
        String out = "";

        // Pads values below 10 to two digits (5 gives "05"); larger values are unchanged.
        if (in < 10) {
            out = out + "0";
        }

        out = out + in;
        return out;
    }

    /*
     * Equalize width of array of JButtons.
     * Max width of all buttons in input array will be set to all JButtons.
     *
     * @param buttons   an array of JButtons
     */
    public static void equalizeButtonWidths(JButton[] buttons) {
        int maxWidth = 0;
        Dimension dim;
        // --- Find the max width of the buttons ---
        for(int i=0; i < buttons.length; i++) {
            // First pass: find the widest preferred width. An empty array does nothing.
            dim = buttons[i].getPreferredSize();
            if(dim.width > maxWidth) {
                maxWidth = dim.width;
            }
        }
        // --- Set each button to have this max width ---
        for(int i=0; i < buttons.length; i++) {
            // Each button keeps its own preferred height; only the width is forced to the maximum.
            dim = buttons[i].getPreferredSize();
            dim.width = maxWidth;
            buttons[i].setPreferredSize(dim);
        }
    }

    /*
     * Display splash screen for 1.2 seconds.
     */
    public static void displaySplashScreen(Frame owner) {

        // The image in the install folder takes precedence. The image bundled beside this class is
        // used when that file is absent.
        String installLocation = WindowsIni.getIniFileEntry("InstallPath");
        String splashImagePath = installLocation + File.separator + splashImageFolder + File.separator + splashImageName;

        URL splashImageURL = null;

        try {
            File splashImageFile = new File(splashImagePath);
            if (splashImageFile.exists()) {
                splashImageURL = splashImageFile.toURL();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if ( splashImageURL == null ) {
            splashImageURL = Tools.class.getResource( "images/splash.jpg" );
        }

        ImageIcon splash = new ImageIcon( splashImageURL );

        JPanel panel = new JPanel();
        panel.add(new JLabel(splash), BorderLayout.CENTER);

        JWindow dlg = new JWindow(owner);
        dlg.add(panel);
        // Fixed screen position and size (450x250), not centred on the owner.
        dlg.setBounds(350, 250, 450, 250);

        // Display the DSD splash screen
        dlg.setVisible(true);

        // Display the DSD splash for 1.2 seconds
        try {
            // Blocks the calling thread for 1.2 seconds before hiding the window.
            Thread.sleep(1200);
            dlg.setVisible(false);
        }
        catch (InterruptedException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Show about box.
     *
     * @param index     index passed on to the about dialog
     */
    public static void showAboutBox(int index) {
        String installLocation = WindowsIni.getIniFileEntry("InstallPath");
        String splashImagePath = installLocation + File.separator + splashImageFolder + File.separator + splashImageName;

        URL splashImageURL = null;

        try {
            File splashImageFile = new File(splashImagePath);
            if (splashImageFile.exists()) {
                splashImageURL = splashImageFile.toURL();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if ( splashImageURL == null ) {
            // Same image lookup as the splash screen, so both show the same picture.
            splashImageURL = Tools.class.getResource( "images/splash.jpg" );
        }
        ImageIcon splash = new ImageIcon( splashImageURL );

        AboutDlg dlg = new AboutDlg(null, splash, index);
        dlg.setVisible(true);
    }

    /**
     * Show help topics.
     */
    public static void showHelpTopics() {
        try {
            // Pre select the correct file name
            String sPath = WindowsIni.getIniFileEntry("InstallPath") + File.separator;
            sPath += DesignerSettings.getHelpFile();

            // The command is the browser with the help file path passed as its single argument.
            Runtime.getRuntime().exec(new String[] {DesignerSettings.getWebBrowser(), sPath});

        }
        catch (IOException e) {
            // Any launch failure is reported as a help-file error.
            Object[] arguments = {e.getMessage()};
            String result = MessageFormat.format(Tools.getResString("msg.cannot.find.help.file"), arguments);
            JOptionPane.showMessageDialog( null, result,
                      Tools.getResString("msg.help.file.error"), JOptionPane.ERROR_MESSAGE );
        }
    }

    /**
     * Writes schema definition to UTF-8 file with given name.
     *
     * @param filename  file name string
     * @param filebuf   string buffer with schema definition
     * @param as        whether to ask before overwriting an existing file
     */
    public static void writeUTF_8File(String filename, StringBuffer filebuf, boolean as) {
        try {
            File file = new File(filename);

            // Only Yes overwrites. No or closing the confirmation dialog cancels.
            if (file.exists() && as) {
                Object[] arguments = {filename};
                String result = MessageFormat.format(Tools.getResString("msg.ask.existing.overwrite.schema"), arguments);
                if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(null, result,
                                                         Tools.getResString("msg.override.file"), JOptionPane.YES_NO_OPTION)) {
                    return;
                }
            }

            // The file is always encoded as UTF-8, whatever the platform default is.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
            writer.write(filebuf.toString(), 0, filebuf.toString().length());
            writer.close();
        }
        catch(IOException e) {
            Object[] arguments = {filename};
            // A write failure is shown to the user and not rethrown, so callers cannot tell it
            // failed.
            String result = MessageFormat.format(Tools.getResString("msg.fail.write.file"), arguments);
            JOptionPane.showMessageDialog( null, result,
                      Tools.getResString("msg.file.error"), JOptionPane.ERROR_MESSAGE );
        }
    }

    /**
     * Whether string input contains special chars
     */
    public static boolean isSpecialChar(String input) {
        // Membership test only, so the repeated parentheses have no effect. Empty input returns
        // false.
        String spechar = "~!@#$%&*((((()/";
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (spechar.lastIndexOf(ch)>=0) return true;
        }
        return false;
    }
}
