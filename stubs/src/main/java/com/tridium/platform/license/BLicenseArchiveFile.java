// Stand-in for the host framework's platform: a licence archive (.lar), a zip of licence files.
package com.tridium.platform.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BDataFile;
import javax.baja.xml.XParser;

import com.tridium.sys.license.dom.VendorLicense;

public class BLicenseArchiveFile
  extends BDataFile
{
  public BLicenseArchiveFile(File file) { super(file); }

  public void writeLicenses(VendorLicense[] licenses)
    throws IOException
  {
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(getLocalFile())))
    {
      for (VendorLicense l : licenses)
      {
        out.putNextEntry(new ZipEntry(l.getLicenseName() + ".license"));
        out.write(l.getEncoding().getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
  }

  public VendorLicense[] readLicenses()
    throws IOException
  {
    List<VendorLicense> list = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(getInputStream()))
    {
      for (ZipEntry e; (e = in.getNextEntry()) != null; )
      {
        if (e.getName().endsWith(".license")) list.add(VendorLicense.make(getFileName() + "!" + e.getName(), XParser.make(in).parse(false)));
      }
    }
    return list.toArray(new VendorLicense[0]);
  }
}
