// Stand-in for the host framework: the framework installation that the program runs in.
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
}
