// Stand-in for the host framework's platform daemon: the host reloads its licences. The stand-in
// daemon reads them from the folder whenever asked, so it holds none to reload.
package com.tridium.platform.daemon.message;

import java.io.File;

import javax.baja.file.BFileSystem;

public class ReloadLicenseMessage
  extends DaemonMessage
{
  public String process(File home, BFileSystem space) { return ""; }
}
