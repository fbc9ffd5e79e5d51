// Stand-in for the host framework's platform daemon: the host makes itself a new host id, which
// is then unregistered.
package com.tridium.platform.daemon.message;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import javax.baja.file.BFileSystem;

import com.tridium.platform.BHostIdStatus;
import com.tridium.platform.daemon.BHostProperties;

public class RegenerateNreIdMessage
  extends DaemonMessage
{
  public String process(File home, BFileSystem space)
    throws IOException
  {
    Properties p = BHostProperties.load(home);
    String old = p.getProperty("hostId", "");
    String prefix = old.contains("-") ? old.substring(0, old.indexOf('-') + 1) : "";
    p.setProperty("hostId", prefix + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
    p.setProperty("hostIdStatus", BHostIdStatus.unregistered.getTag());
    BHostProperties.store(home, p);
    return p.getProperty("hostId");
  }
}
