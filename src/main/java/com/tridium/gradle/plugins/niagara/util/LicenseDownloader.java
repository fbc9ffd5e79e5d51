package com.tridium.gradle.plugins.niagara.util;

import com.tridium.portal.api.PortalApi;
import com.tridium.portal.util.LicenseDownload;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.baja.xml.XElem;

/**
 * Fetches a host's licenses and its vendors' certificates from the portal into given folders.
 */
public final class LicenseDownloader
{
  private LicenseDownloader()
  {
  }

  /**
   * Writes the licenses of the first license file the portal has for the host into licenseDir.
   *
   * @return the vendors of those licenses; empty when the portal has none
   */
  public static List<String> fetchLicenses(File licenseDir, String hostId) throws Exception
  {
    XElem[] licenses = PortalApi.getLicenses(hostId, null, null);
    if ((licenses == null) || (licenses.length == 0))
      return Collections.emptyList();

    XElem[] licenseElems = licenses[0].elems("license");
    LicenseDownload.copyLicenses(licenseElems, licenseDir);
    return Arrays.asList(LicenseDownload.licenseToVendors(licenseElems));
  }

  /**
   * Writes the portal's certificates of the vendors into certificateDir.
   */
  public static void fetchCertificates(File certificateDir, List<String> vendors) throws Exception
  {
    XElem[] certificates = PortalApi.getCertificates(vendors.toArray(new String[0]));
    if (certificates != null)
      LicenseDownload.copyCertificates(certificates, certificateDir);
  }
}
