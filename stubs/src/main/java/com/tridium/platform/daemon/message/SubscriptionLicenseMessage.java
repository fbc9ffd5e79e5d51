// Stand-in for the host framework's platform daemon: the host asks the vendor's entitlement
// system for its subscription licences. That licence server can't be had: the answer is always a
// refusal.
package com.tridium.platform.daemon.message;

import java.io.File;

import javax.baja.file.BFileSystem;

import com.tridium.platform.daemon.BHostProperties;

public class SubscriptionLicenseMessage
  extends DaemonMessage
{
  public String process(File home, BFileSystem space)
  {
    return "<licenses><error>The entitlement system refuses host " + BHostProperties.load(home).getProperty("hostId") + "</error></licenses>";
  }
}
