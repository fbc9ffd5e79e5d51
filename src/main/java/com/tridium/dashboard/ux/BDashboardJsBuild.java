/*
 * Declares the dashboard module's JavaScript build as a single shared instance, named "dashboard",
 * tied to the minified built script and to the bajaui build type.
 */
package com.tridium.dashboard.ux;

import javax.baja.bajaui.ux.BBajauiJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

/**
 * Js build for dashboard module.
 */
@NiagaraType
@NiagaraSingleton
public class BDashboardJsBuild extends BJsBuild {

  public static final BDashboardJsBuild INSTANCE = new BDashboardJsBuild();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BDashboardJsBuild.class);

  private BDashboardJsBuild()
  {
    // Passes the build id, the built script's module ord, and the bajaui build type as the one
    // entry in the type array.
    super("dashboard", BOrd.make("module://dashboard/rc/dashboard.built.min.js"), new Type[]{ BBajauiJsBuild.TYPE });
  }
}
