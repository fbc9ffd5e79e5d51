// Stand-in for the host framework's licence model: a vendor's certificate, parsed from its XML:
// <certificate vendor="..">.
package com.tridium.sys.license.dom;

import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;

public class VendorCertificate
{
  public VendorCertificate(XElem elem)
  {
    if (!elem.name().equals("certificate") || elem.get("vendor", null) == null)
      throw new IllegalArgumentException("Not a certificate: " + elem);
    this.elem = elem;
    this.encoding = VendorLicense.encode(elem);
  }

  public String getVendor() { return elem.get("vendor"); }

  /** The certificate's file name without extension: its vendor, capitalized. */
  public String getCertificateName() { return TextUtil.capitalize(getVendor()); }

  public String getEncoding() { return encoding; }

  public boolean equals(Object o) { return o instanceof VendorCertificate c && c.encoding.equals(encoding); }
  public int hashCode() { return encoding.hashCode(); }
  public String toString() { return getCertificateName(); }

  private final XElem elem;
  private final String encoding;
}
