// Stand-in for the host framework's platform: a licence with the file it came from.
package com.tridium.platform.license;

import javax.baja.file.BIFile;
import javax.baja.sys.BAbsTime;
import javax.baja.xml.XElem;

import com.tridium.sys.license.dom.VendorLicense;

public class LicenseInfo
  implements IFileInfo
{
  public LicenseInfo(VendorLicense vendorLicense, BIFile file)
  {
    this.vendorLicense = vendorLicense;
    this.file = file;
  }

  public LicenseInfo(XElem elem) { this(VendorLicense.make("element", elem), null); }

  /** How many of the licences have not expired at the time. */
  public static int countActiveLicenses(LicenseInfo[] licenses, BAbsTime time)
  {
    int count = 0;
    for (LicenseInfo l : licenses) if (!l.vendorLicense.isExpired(time)) count++;
    return count;
  }

  public BIFile getFile() { return file; }
  public String getInstalledFileName() { return vendorLicense.getLicenseName() + ".license"; }
  public String getEncoding() { return vendorLicense.getEncoding(); }

  public boolean equals(Object o) { return o instanceof LicenseInfo l && l.vendorLicense.equals(vendorLicense); }
  public int hashCode() { return vendorLicense.hashCode(); }
  public String toString() { return getInstalledFileName(); }

  public final VendorLicense vendorLicense;
  private final BIFile file;
}
