// Stand-in for the licensing library's FeatureCode (the real library can't be had here).
// No licence is ever granted by the stand-in, so no FeatureCode is ever made.
package com.pervasive.licensing;

import java.util.Date;

public class FeatureCode
{
    private FeatureCode()
    {
    }

    public boolean getBooleanValue()
    {
        return false;
    }

    public Date getExpirationDate()
    {
        return null;
    }
}
