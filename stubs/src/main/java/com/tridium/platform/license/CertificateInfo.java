// Stand-in for the host framework's platform: a vendor certificate with the file it came from.
package com.tridium.platform.license;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import com.tridium.sys.license.dom.VendorCertificate;

public class CertificateInfo
  implements IFileInfo
{
  public CertificateInfo(BIFile file)
    throws IOException
  {
    try (InputStream in = file.getInputStream())
    {
      this.vendorCertificate = new VendorCertificate(XParser.make(in).parse());
    }
    this.file = file;
  }

  public CertificateInfo(XElem elem)
  {
    this.vendorCertificate = new VendorCertificate(elem);
    this.file = null;
  }

  /** The certificates the elements hold; none for null. */
  public static CertificateInfo[] make(XElem[] elems)
  {
    if (elems == null) return new CertificateInfo[0];
    CertificateInfo[] result = new CertificateInfo[elems.length];
    for (int i = 0; i < elems.length; i++) result[i] = new CertificateInfo(elems[i]);
    return result;
  }

  public BIFile getFile() { return file; }
  public String getInstalledFileName() { return vendorCertificate.getCertificateName() + ".certificate"; }
  public String getEncoding() { return vendorCertificate.getEncoding(); }

  public boolean equals(Object o) { return o instanceof CertificateInfo c && c.vendorCertificate.equals(vendorCertificate); }
  public int hashCode() { return vendorCertificate.hashCode(); }
  public String toString() { return getInstalledFileName(); }

  public final VendorCertificate vendorCertificate;
  private final BIFile file;
}
