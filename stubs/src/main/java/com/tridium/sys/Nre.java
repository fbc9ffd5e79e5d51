// Stand-in for the host framework: the framework installation that the program runs in, and the
// model of this host (the system property niagara.hostModel; a PC when unset).
package com.tridium.sys;

import java.io.File;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.ModuleNotFoundException;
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

  public static ModuleManager getModuleManager() { return ModuleManager.INSTANCE; }

  /** The host's hardware security module manager; this host has no such module. */
  public static javax.baja.nre.security.HsmManager getHsmManager() { return HSM_MANAGER; }

  private static final javax.baja.nre.security.HsmManager HSM_MANAGER = new javax.baja.nre.security.HsmManager();

  /** The modules are the module names of the types on the class path. */
  public static final class ModuleManager
  {
    static final ModuleManager INSTANCE = new ModuleManager();

    public BModule loadModule(String name, RuntimeProfile profile)
    {
      for (TypeInfo t : Sys.getRegistry().getConcreteTypes(TypeInfo.make(BObject.class.getName())))
      {
        if (t.getModuleName().equals(name)) return BModule.make(name);
      }
      throw new ModuleNotFoundException(name);
    }
  }
}
