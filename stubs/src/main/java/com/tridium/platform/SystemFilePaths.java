// Stand-in for the host framework's platform: where a host keeps its licences and certificates,
// under its home. A host of version 4 or later keeps them under security/, perpetual licences apart from
// those of a registered (subscription) host id.
package com.tridium.platform;

import javax.baja.file.FilePath;

public final class SystemFilePaths
{
  private SystemFilePaths() {}

  public static FilePath getLicensesDirPath(boolean niagara4, boolean perpetual) { return dir(niagara4, perpetual, "licenses"); }

  public static FilePath getCertificatesDirPath(boolean niagara4, boolean perpetual) { return dir(niagara4, perpetual, "certificates"); }

  private static FilePath dir(boolean niagara4, boolean perpetual, String name)
  {
    return new FilePath(!niagara4 ? "!" + name : perpetual ? "!security/" + name : "!security/subscription/" + name);
  }
}
