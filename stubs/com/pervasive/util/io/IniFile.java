// Stand-in for the platform's IniFile (the real library can't be had here):
// an ini file on this machine, read as a plain file by common.WindowsIni.
package com.pervasive.util.io;

import java.io.File;

public class IniFile extends File
{
    public IniFile(String path)
    {
        super(path);
    }
}
