// Stand-in for the platform's Config (the real library can't be had here).
// System properties point it at this machine's files:
//   dsd.install  - folder holding the current ini file (cosmos.ini) and the build ini (build.ini)
//   dsd.userdata - user application data folder (default: <user.home>/.dsd/user)
//   dsd.shareddata - shared application data folder (default: <user.home>/.dsd/shared)
// An ini file that does not exist is reported as null.
package com.pervasive.cosmos;

import java.io.File;

import com.pervasive.util.io.IniFile;

public class Config
{
    private static Config instance = new Config();

    public static Config getInstance()
    {
        return instance;
    }

    public String getProperty(String key)
    {
        String home = System.getProperty("user.home") + File.separator + ".dsd" + File.separator;
        if (key.endsWith(".user_appdata"))
            return System.getProperty("dsd.userdata", home + "user");
        if (key.endsWith(".shared_appdata"))
            return System.getProperty("dsd.shareddata", home + "shared");
        return null;
    }

    public IniFile getCurrentIniFile()
    {
        return iniFile("cosmos.ini");
    }

    public IniFile getBuildIniFile()
    {
        return iniFile("build.ini");
    }

    private IniFile iniFile(String name)
    {
        String dir = System.getProperty("dsd.install");
        if (dir == null)
            return null;
        IniFile f = new IniFile(dir + File.separator + name);
        return f.isFile() ? f : null;
    }
}
