/*
 * Lists the vendor certificate files found on a host through its daemon session, one
 * CertificateInfo per file. It plugs into BInstalledFileList: the "certificate" kind selects the
 * file extension and the view and delete lexicon keys, getDir picks the directory, read builds
 * each row, and getCertificates copies the loaded rows out as an array.
 */
package com.tridium.platDaemon.ui.licenseinstall;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.license.CertificateInfo;

/**
 * The vendor certificate files installed on a host.
 */
@NiagaraType
public class BCertList
  extends BInstalledFileList<CertificateInfo>
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertList.class);

  public BCertList()
  {
    // This kind yields the command keys LicenseManager.viewCertificate,
    // LicenseManager.deleteCertificate and LicenseManager.readonlyCertificates.
    super("certificate");
  }

  protected FilePath getDir(boolean niagara4, boolean perpetual)
  {
    return SystemFilePaths.getCertificatesDirPath(niagara4, perpetual);
  }

  protected CertificateInfo read(BIFile file)
    throws Exception
  {
    return new CertificateInfo(file);
  }

  public CertificateInfo[] getCertificates()
  {
    return getAll().toArray(new CertificateInfo[0]);
  }

  /**
   * Passes .certificate files, and directories so the chooser can move through them.
   */
  public static final IFileFilter filter = f -> f.isDirectory() || "certificate".equals(f.getExtension());
}
