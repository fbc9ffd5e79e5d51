// Stand-in for the host framework's platform: a licence or certificate file, installed on a host
// or about to be.
package com.tridium.platform.license;

import javax.baja.file.BIFile;

public interface IFileInfo
{
  /** The file it was read from, or null when it came from elsewhere (portal, database). */
  BIFile getFile();

  /** Its file name on a host. */
  String getInstalledFileName();

  /** Its file's text. */
  String getEncoding();
}
