// Replaces the platform's com.valmeren.contentmanagement.ISVPackage. Plain stand-in: the package
// the installer stand-in (Installer) read from a package description file: its DN, its zip file
// name and its XML (the <isvpackage> element with the <promptset> and the content items).
package com.valmeren.contentmanagement;

import java.io.File;

public class ISVPackage
{
    private final String dn;
    private final File zipFile;
    private final int xml;

    public ISVPackage(String dn, File zipFile, int xml)
    {
        this.dn = dn;
        this.zipFile = zipFile;
        this.xml = xml;
    }

    public String getisvpDN()
    {
        return dn;
    }

    public File getisvpZipFile()
    {
        return zipFile;
    }

    public int getisvpXML()
    {
        return xml;
    }
}
