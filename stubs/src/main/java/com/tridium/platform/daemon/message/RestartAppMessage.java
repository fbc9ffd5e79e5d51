// Stand-in for the host framework's platform daemon: the host restarts an application; the
// stand-in counts the restarts in host.properties (name.restarts).
package com.tridium.platform.daemon.message;

import java.io.File;
import java.io.IOException;

import javax.baja.file.BFileSystem;

public class RestartAppMessage
  extends DaemonMessage
{
  public RestartAppMessage(String appName) { this.appName = appName; }

  public String process(File home, BFileSystem space)
    throws IOException
  {
    return RebootMessage.count(home, appName + ".restarts");
  }

  private final String appName;
}
