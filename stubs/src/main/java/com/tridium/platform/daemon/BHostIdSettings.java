// Stand-in for the host framework's platform daemon: the settings of a host's id.
package com.tridium.platform.daemon;

import com.tridium.platform.BHostIdStatus;

public class BHostIdSettings
{
  BHostIdSettings(BHostIdStatus status) { this.status = status; }

  public BHostIdStatus getHostIdStatus() { return status; }

  private final BHostIdStatus status;
}
