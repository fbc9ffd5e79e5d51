// Stand-in for the host framework: the bacnet JS build of the framework's web client.
package com.tridium.bacnet.fe;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.driver.ux.BDriverJsBuild;

@NiagaraType
@NiagaraSingleton
public final class BBacnetJsBuild
  extends BJsBuild
{
  public static final BBacnetJsBuild INSTANCE = new BBacnetJsBuild();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetJsBuild.class);

  private BBacnetJsBuild()
  {
    super("bacnet", BOrd.make("module://bacnet/rc/bacnet.built.min.js"), new Type[] { BDriverJsBuild.TYPE });
  }
}
