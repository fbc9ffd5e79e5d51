// Stand-in for the host framework's platform daemon: the host sends its id to the vendor's
// registration service. That service can't be had, so the registration stays in progress.
package com.tridium.platform.daemon.message;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.baja.file.BFileSystem;

import com.tridium.platform.BHostIdStatus;
import com.tridium.platform.daemon.BHostProperties;

public class RegisterNreIdMessage
  extends DaemonMessage
{
  public String process(File home, BFileSystem space)
    throws IOException
  {
    Properties p = BHostProperties.load(home);
    p.setProperty("hostIdStatus", BHostIdStatus.registrationInProgress.getTag());
    BHostProperties.store(home, p);
    return "<registration hostId=\"" + p.getProperty("hostId") + "\" status=\"registrationInProgress\"/>";
  }
}
