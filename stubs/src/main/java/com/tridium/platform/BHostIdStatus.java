// Stand-in for the host framework's platform: the state of a host's id. A perpetual id is fixed to
// the hardware; others are made by the platform and registered with the vendor, and one found
// copied from another host is cloned.
package com.tridium.platform;

public enum BHostIdStatus
{
  perpetual, ok, cloned, unregistered, registrationInProgress;

  public boolean isPerpetual() { return this == perpetual; }
  public boolean isRegistrationInProgress() { return this == registrationInProgress; }
  public String getTag() { return name(); }
}
