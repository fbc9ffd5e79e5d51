/*
 * Downloads this host's licenses and their matching certificates from the portal and writes them
 * under the Niagara home's security folders. main checks connectivity, fetches license elements
 * for the local host, brand and Baja version, and builds the distinct vendor set used to request
 * certificates. It then writes the licenses before the certificates. Each file is named after a
 * brand feature's brandId, or otherwise the license vendor, capitalized. fileInDir rejects any
 * name that resolves outside its target directory.
 */
package com.tridium.portal.util;

import com.tridium.portal.api.PortalApi;
import com.tridium.sys.Nre;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.xml.XElem;

public final class LicenseDownload
{
  private LicenseDownload()
  {
  }

  public static void main(String[] args)
  {
    try
    {
      if (PortalApi.checkConnectivity())
      {
        XElem[] licenses = PortalApi.getLicenses(PortalApi.MY_HOST_ID, PortalApi.getLocalBrandId(), Sys.getBajaVersion());
        if ((licenses == null) || (licenses.length == 0))
        {
          log.warning("No licenses found.");
          return;
        }
        // Only the first returned element is read; its license children are what get written and
        // what supply the vendor list.
        XElem[] licenseElems = licenses[0].elems("license");
        String[] vendorsArray = licenseToVendors(licenseElems);
        XElem[] certificateElems = PortalApi.getCertificates(vendorsArray);
        // Licenses are written before the certificate check, so an empty certificate result only
        // logs a warning and the licenses stay on disk.
        copyLicenses(licenseElems);
        if ((certificateElems == null) || (certificateElems.length == 0))
        {
          log.warning("No certificates found.");
        }
        else
        {
          copyCertificates(certificateElems);
        }
        log.info("Successfully imported licenses for host " + PortalApi.MY_HOST_ID);
      }
      else
      {
        log.warning("Unable to connect to portal.");
      }
    }
    catch (Exception e)
    {
      // Every failure ends here, including directory and write errors from the copy methods, so
      // main never throws; the stack trace is logged only at FINE.
      log.log(Level.SEVERE, "Could not connect to portal: {0}", e.getLocalizedMessage());
      if (log.isLoggable(Level.FINE))
      {
        log.log(Level.FINE, "Caused by: ", e);
      }
    }
  }

  public static void copyLicenses(XElem[] licenses) throws Exception
  {
    copyLicenses(licenses, new File(Nre.getNiagaraHome(), "security" + File.separator + "licenses"));
  }

  /**
   * Writes each license to its file in dir, named by brand or vendor.
   */
  public static void copyLicenses(XElem[] licenses, File dir) throws Exception
  {
    if (!dir.exists())
      if (!dir.mkdirs())
        throw new BajaRuntimeException("Cannot create directory " + dir.getAbsolutePath());

    for(XElem license : licenses)
    {
      // Two licenses with the same prefix map to the same file, so the later one overwrites the
      // earlier.
      File f = fileInDir(dir, getFilePrefix(license) + ".license");
      log.fine("writing license file '" + f + "'...");
      license.write(f);
    }
  }

  public static void copyCertificates(XElem[] certificates) throws Exception
  {
    copyCertificates(certificates, new File(Nre.getNiagaraHome(), "security" + File.separator + "certificates"));
  }

  /**
   * Writes each certificate to its file in dir, named by brand or vendor.
   */
  public static void copyCertificates(XElem[] certificates, File dir) throws Exception
  {
    if (!dir.exists()) if (!dir.mkdirs()) throw new BajaRuntimeException("Cannot create directory " + dir.getAbsolutePath());

    for(XElem certificate : certificates)
    {
      File f = fileInDir(dir, getFilePrefix(certificate) + ".certificate");
      log.fine("writing certificate file '" + f + "'...");
      certificate.write(f);
    }
  }

  private static File fileInDir(File dir, String name) throws IOException
  {
    File f = new File(dir, name);
    String base = dir.getCanonicalPath();
    // Without the trailing separator, a sibling such as "/x/licenses2/a" would pass the prefix
    // test against "/x/licenses".
    if (!base.endsWith(File.separator))
      base += File.separator;
    if (!f.getCanonicalPath().startsWith(base))
      throw new BajaRuntimeException("Invalid file name " + name);
    return f;
  }

  private static String getFilePrefix(XElem license)
  {
    // The first brand feature that has a brandId decides the name; a brand feature without one is
    // skipped, and the search moves on to the next feature.
    for(XElem feature : license.elems("feature"))
    {
      if ("brand".equals(feature.get("name", null)))
      {
        String result = feature.get("brandId", null);
        if (result != null)
        {
          return TextUtil.capitalize(result);
        }
      }
    }
    return TextUtil.capitalize(license.get("vendor"));
  }

  // Extract unique license file vendors to use in cert download criteria.
  public static String[] licenseToVendors (XElem[] licenseElems)
  {
    // The set removes duplicate vendors and skips licenses with no vendor attribute, so the
    // returned array's order is not defined.
    Set<String> vendorsFound = new HashSet<>();
    for (XElem licenseElem : licenseElems)
    {
      String vendor = licenseElem.get("vendor", null);
      if (vendor != null)
      {
        vendorsFound.add(vendor);
      }
    }
    return vendorsFound.toArray(new String[0]);
  }

  private static final Logger log = Logger.getLogger("portalApi");
}
