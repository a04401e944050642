package common;

import com.pervasive.cosmos.Config;
import com.pervasive.util.io.IniFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * Title:        WindowsIni
 * Description:  Easily get information from ini file
 */
public class WindowsIni {
    /**
     * These are public and not final, so any caller can reassign them.
     */
    public static String LIC_ENTRY = "LicenseFile";
    public static String VER_ENTRY = "Version";
    public static String DIV_ENRTY = "Data Integrator";

    /**
     * Get given key's corresponding entry in COSMOS.ini file
     *
     * @param  entry           Given key in COSMOS.ini
     *         LicenseFile     Entry for License File
     *         Version         Entry for version number
     * @return Corresponding entry of given key
     *         Return empty string if no such entry
     */
    public static String getIniFileEntry(String entry) {
        Config c = Config.getInstance();
        IniFile file = c.getCurrentIniFile();

        // A missing ini file shows a dialog and then ends the whole application with status 0.
        if (file == null) {
            JOptionPane.showMessageDialog( null, Tools.getResString( "msg.no.cosmos.ini.app.down" ),
                    Tools.getResString("msg.file.error"), JOptionPane.ERROR_MESSAGE );
            System.exit(0);
        }

        // Find out the entry
        try
        {
            String line;
            StringTokenizer st;
            // IniFile is passed to FileReader, so it is read as a plain file line by line.
            BufferedReader br = new BufferedReader(new FileReader(file));

            line = br.readLine();
            while(line != null) {
                // The key is the text before the first '=', matched exactly and case-sensitively,
                // spaces included. The value is the next token only, so "a=b=c" returns "b". Blank
                // lines yield no token and are skipped.
                st = new StringTokenizer(line, "=");

                if (st.hasMoreTokens()) {
                    // The first matching line wins.
                    if (st.nextToken().equals(entry)) {
                        br.close();
                        if (st.hasMoreTokens()) {
                            return st.nextToken();
                        }
                        else {
                            // A key present with no value returns "", just like a missing key.
                            return "";
                        }
                    }
                    else {
                        line = br.readLine();
                    }
                }
                else {
                    line = br.readLine();
                }
            }
            br.close();
            return "";
        }
        catch (IOException e) {
            // A read error is printed and returns "".
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Get given key's corresponding entry in build.ini file
     *
     * @param  entry           Given key in build.ini
     * @return Corresponding entry of given key
     *         Return "x.x.x.x" if no such entry
     */
    public static String getBuildIniFileEntry(String entry) {
        Config c = Config.getInstance();
        // Same lookup as getIniFileEntry, but it reads the build ini file.
        IniFile file = c.getBuildIniFile();

        if (file == null) {
            JOptionPane.showMessageDialog( null, Tools.getResString( "msg.no.cosmos.ini.app.down" ),
                    Tools.getResString("msg.file.error"), JOptionPane.ERROR_MESSAGE );
            System.exit(0);
        }

        // Find out the entry
        try
        {
            String line;
            StringTokenizer st;
            BufferedReader br = new BufferedReader(new FileReader(file));

            line = br.readLine();
            while(line != null) {
                st = new StringTokenizer(line, "=");

                if (st.hasMoreTokens()) {
                    if (st.nextToken().equals(entry)) {
                        br.close();
                        if (st.hasMoreTokens()) {
                            return st.nextToken();
                        }
                        else {
                            return "";
                        }
                    }
                    else {
                        line = br.readLine();
                    }
                }
                else {
                    line = br.readLine();
                }
            }
            br.close();
            // A key not found returns "x.x.x.x", but a key found with no value still returns "".
            return "x.x.x.x";
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return "x.x.x.x";
    }
}
