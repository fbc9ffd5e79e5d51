// Stand-in for the host framework's platform daemon: the host reboots; the stand-in counts the
// reboots in host.properties (reboots).
package com.tridium.platform.daemon.message;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.baja.file.BFileSystem;

import com.tridium.platform.daemon.BHostProperties;

public class RebootMessage
  extends DaemonMessage
{
  public String process(File home, BFileSystem space)
    throws IOException
  {
    return count(home, "reboots");
  }

  static String count(File home, String key)
    throws IOException
  {
    Properties p = BHostProperties.load(home);
    p.setProperty(key, String.valueOf(Integer.parseInt(p.getProperty(key, "0")) + 1));
    BHostProperties.store(home, p);
    return p.getProperty(key);
  }
}
