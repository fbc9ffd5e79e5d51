package com.tridium.platDaemon.ui.licenseinstall;

import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XParser;

import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.sys.license.dom.VendorLicense;

/**
 * The license files installed on a host.
 */
@NiagaraType
public class BLicenseList
  extends BInstalledFileList<LicenseInfo>
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseList.class);

  public BLicenseList()
  {
    super("license");
  }

  protected FilePath getDir(boolean niagara4, boolean perpetual)
  {
    return SystemFilePaths.getLicensesDirPath(niagara4, perpetual);
  }

  protected LicenseInfo read(BIFile file)
    throws Exception
  {
    try (InputStream in = file.getInputStream())
    {
      return new LicenseInfo(VendorLicense.make(file.getFileName(), XParser.make(in).parse()), file);
    }
  }

  public LicenseInfo[] getLicenses()
  {
    return getAll().toArray(new LicenseInfo[0]);
  }

  public LicenseInfo getLicenseInfo(int row)
  {
    return getInfo(row);
  }

  /**
   * The brand of the installed licenses: that of the first one carrying a brand, or null.
   */
  public String getBrandId()
  {
    for (LicenseInfo license : getAll())
      if (license.vendorLicense.getBrandId() != null) return license.vendorLicense.getBrandId();
    return null;
  }

  /**
   * Accepts the files a license import can read: .license and .lar files.
   */
  public IFileFilter getValidator()
  {
    return validator;
  }

  private static boolean is(BIFile file, String extension)
  {
    return !file.isDirectory() && extension.equals(file.getExtension());
  }

  private static final IFileFilter validator = f -> is(f, "license") || is(f, "lar");

  // The list filters also pass directories, so the chooser can move through them.
  public static final IFileFilter importFilter = f -> f.isDirectory() || validator.accept(f);
  public static final IFileFilter larFilter = f -> f.isDirectory() || is(f, "lar");
  public static final IFileFilter larPathFilter = f -> is(f, "lar");
}
