// Stand-in for the host framework: the framework installation that the program runs in, and the
// model of this host (the system property niagara.hostModel; a PC when unset).
package com.tridium.sys;

import java.io.File;

import javax.baja.sys.Sys;

public final class Nre
{
  private Nre() {}

  /** The framework's home folder: the system property niagara.home, by default target/niagara. */
  public static File getNiagaraHome()
  {
    return new File(System.getProperty("niagara.home", "target/niagara"));
  }

  /** This host's id, the one Sys gives. */
  public static String getHostId()
  {
    return Sys.getHostId();
  }

  public static String getHostModel() { return System.getProperty("niagara.hostModel", "Workstation"); }
}
