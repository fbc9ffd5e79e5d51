// Stand-in for the host framework: the operating systems the runtime tells apart.
package com.tridium.nre.platform;

import java.util.Locale;

public enum OperatingSystemEnum
{
  qnx;

  /** True when this host runs that operating system (from the os.name system property). */
  public static boolean isOS(OperatingSystemEnum os)
  {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains(os.name());
  }
}
