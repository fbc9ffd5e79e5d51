/*
 * Declares the alarm module's JavaScript build as a singleton. The build names its minified bundle
 * and the one build it depends on.
 */
package com.tridium.alarm.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

@NiagaraType
@NiagaraSingleton
public class BAlarmJsBuild
  extends BJsBuild
{
  public static final BAlarmJsBuild INSTANCE = new BAlarmJsBuild();

  private BAlarmJsBuild()
  {
    // The arguments are the build id, the ord of the minified bundle, and the web editors build
    // type as this build's only dependency.
    super("alarm", BOrd.make("module://alarm/rc/alarm.built.min.js"), new Type[] { BWebEditorsJsBuild.TYPE });
  }

//region Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmJsBuild.class);
//endregion
}
