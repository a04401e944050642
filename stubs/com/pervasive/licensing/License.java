// Stand-in for the licensing library's License (the real library can't be had here).
// It stands in for a licence check and ALWAYS refuses: every licence is invalid (code 1).
// No key, file, setting or date makes it pass.
package com.pervasive.licensing;

import java.util.Date;

import org.xml.sax.InputSource;

public class License
{
    private License()
    {
    }

    public static License getLicense(InputSource src) throws LicenseException
    {
        throw new LicenseException(1, "The licence is not valid.");
    }

    public FeatureCode getFeatureCode(String name)
    {
        return null;
    }

    public String getSerialNumber()
    {
        return "";
    }

    public String getOwner()
    {
        return "";
    }

    public String getOrganization()
    {
        return "";
    }

    public String getProductName()
    {
        return "";
    }

    public Date getOriginDate()
    {
        return null;
    }
}
