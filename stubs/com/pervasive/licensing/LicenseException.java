// Stand-in for the licensing library's LicenseException (the real library can't be had here).
// Only the members that common.License calls.
package com.pervasive.licensing;

public class LicenseException extends Exception
{
    private int code;

    public LicenseException(int code, String msg)
    {
        super(msg);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
