// Stand-in for the host framework's licence model: the licences this workstation keeps for hosts,
// as files db/<hostId>/<licence name>.license under its licences folder.
package com.tridium.sys.license.dom;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.file.BFileSystem;
import javax.baja.xml.XParser;

import com.tridium.platform.SystemFilePaths;

public class LicenseDatabase
{
  public static final LicenseDatabase LOCAL_INSTANCE = new LicenseDatabase();

  private LicenseDatabase() {}

  /** The licences kept for the host. */
  public VendorLicense[] getLicenses(String hostId)
    throws IOException
  {
    List<VendorLicense> list = new ArrayList<>();
    File[] files = hostDir(hostId).listFiles((dir, name) -> name.endsWith(".license"));
    if (files == null) return new VendorLicense[0];
    Arrays.sort(files);
    for (File f : files)
    {
      try (InputStream in = new FileInputStream(f))
      {
        list.add(VendorLicense.make(f.getPath(), XParser.make(in).parse()));
      }
    }
    return list.toArray(new VendorLicense[0]);
  }

  /** The licences kept for the host that carry the brand. */
  public VendorLicense[] getLicenses(String hostId, String brandId)
    throws IOException
  {
    return Arrays.stream(getLicenses(hostId)).filter(l -> brandId.equals(l.getBrandId())).toArray(VendorLicense[]::new);
  }

  /** Keeps the licence for its host, in place of one of the same name. */
  public void add(VendorLicense license)
    throws IOException
  {
    File dir = hostDir(license.getHostId());
    dir.mkdirs();
    Files.writeString(new File(dir, license.getLicenseName() + ".license").toPath(), license.getEncoding(), StandardCharsets.UTF_8);
  }

  private static File hostDir(String hostId)
  {
    return BFileSystem.INSTANCE.getLocalFile(SystemFilePaths.getLicensesDirPath(true, true).merge("db").merge(hostId));
  }
}
