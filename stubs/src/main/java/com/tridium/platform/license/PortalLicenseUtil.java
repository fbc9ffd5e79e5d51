// Stand-in for the host framework's platform: reads licence files, asks the licence portal through
// PortalApi (at the portal.host setting; the portal stand-in refuses every request) and works out
// what a host must add, update or remove to be up to date.
package com.tridium.platform.license;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.portal.api.PortalApi;
import com.tridium.sys.license.dom.Feature;
import com.tridium.sys.license.dom.VendorLicense;

public final class PortalLicenseUtil
{
  private PortalLicenseUtil() {}

  /** Adds the file to the transfer, into the licences or certificates folder of a host of version 4 or later. */
  public static void addFile(FileTransferMessage message, IFileInfo info, boolean perpetual)
  {
    FilePath dir = info instanceof CertificateInfo ? SystemFilePaths.getCertificatesDirPath(true, perpetual)
                                                   : SystemFilePaths.getLicensesDirPath(true, perpetual);
    message.addFile(dir.merge(info.getInstalledFileName()), info.getEncoding().getBytes(StandardCharsets.UTF_8));
  }

  public static boolean isApiAvailable() { return PortalApi.checkConnectivity(); }

  /** Whether licences are fetched from the portal rather than requested by hand: the setting portal.requestLicensesOnline, on by default. */
  public static boolean requestLicensesOnline() { return Boolean.parseBoolean(System.getProperty("portal.requestLicensesOnline", "true")); }

  public static XElem[] getCertificates(String[] vendors)
    throws Exception
  {
    return PortalApi.getCertificates(vendors);
  }

  /** The licences the portal holds for the host, one model per licence file it returns. */
  public static List<LicenseModel> getExistingLicenses(String hostId, String brand, Version version)
    throws Exception
  {
    List<LicenseModel> list = new ArrayList<>();
    XElem[] files = PortalApi.getLicenses(hostId, brand, version == null ? null : version.toString());
    if (files != null) for (XElem f : files) list.add(new LicenseModel(f));
    return list;
  }

  /**
   * The licences of a .license file (one licence or several in a licensefile) or of a .lar
   * archive. A licence for another host, or with a brand other than the host's, is refused.
   */
  public static LicenseInfo[] getLicenseInfo(BIFile file, String hostId, String brand)
    throws Exception
  {
    List<VendorLicense> found = new ArrayList<>();
    if (file instanceof BLicenseArchiveFile archive)
    {
      found.addAll(List.of(archive.readLicenses()));
    }
    else
    {
      XElem root;
      try (InputStream in = file.getInputStream())
      {
        root = XParser.make(in).parse();
      }
      for (XElem e : root.name().equals("license") ? new XElem[] { root } : root.elems("license"))
        found.add(VendorLicense.make(file.getFileName(), e));
    }
    LicenseInfo[] result = new LicenseInfo[found.size()];
    for (int i = 0; i < result.length; i++)
    {
      VendorLicense l = found.get(i);
      if (!l.getHostId().equalsIgnoreCase(hostId))
        throw new BajaRuntimeException("The license " + l.getLicenseName() + " is for host " + l.getHostId() + ", not " + hostId);
      if (brand != null && l.getBrandId() != null && !brand.equals(l.getBrandId()))
        throw new BajaRuntimeException("The license " + l.getLicenseName() + " carries brand " + l.getBrandId() + ", not " + brand);
      result[i] = new LicenseInfo(l, file);
    }
    return result;
  }

  /** Certificates are added or updated by file name; none is removed. */
  public static LicenseSync<CertificateInfo> syncCertificates(CertificateInfo[] installed, CertificateInfo[] incoming)
  {
    return sync(installed, incoming, c -> true);
  }

  /** The host's licences are added or updated by file name; none is removed. */
  public static LicenseSync<LicenseInfo> syncLicenses(String hostId, LicenseInfo[] installed, LicenseInfo[] incoming)
  {
    return syncLicenses(hostId, null, installed, incoming);
  }

  /**
   * As above; with a brand, installed licences that carry another brand and that nothing incoming
   * replaces are removed as well.
   */
  public static LicenseSync<LicenseInfo> syncLicenses(String hostId, Feature.Brand brand, LicenseInfo[] installed, LicenseInfo[] incoming)
  {
    LicenseSync<LicenseInfo> sync = sync(installed, incoming, l -> l.vendorLicense.getHostId().equalsIgnoreCase(hostId));
    if (brand != null)
    {
      for (LicenseInfo l : installed)
      {
        String b = l.vendorLicense.getBrandId();
        if (b != null && !b.equals(brand.getBrandId()) && find(sync.toUpdate, l.getInstalledFileName()) == null) sync.toRemove.add(l);
      }
    }
    return sync;
  }

  private static <T extends IFileInfo> LicenseSync<T> sync(T[] installed, T[] incoming, Predicate<T> accept)
  {
    LicenseSync<T> sync = new LicenseSync<>();
    for (T in : incoming)
    {
      String name = in.getInstalledFileName();
      if (!accept.test(in) || find(sync.toAdd, name) != null || find(sync.toUpdate, name) != null) continue;
      T old = find(List.of(installed), name);
      if (old == null) sync.toAdd.add(in);
      else if (!old.getEncoding().equals(in.getEncoding())) sync.toUpdate.add(in);
    }
    return sync;
  }

  private static <T extends IFileInfo> T find(List<T> list, String installedFileName)
  {
    for (T t : list) if (t.getInstalledFileName().equals(installedFileName)) return t;
    return null;
  }
}
