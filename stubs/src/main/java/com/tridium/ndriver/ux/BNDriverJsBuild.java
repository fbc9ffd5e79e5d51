// Stand-in for the host framework: the ndriver JS build of the framework's web client.
package com.tridium.ndriver.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.driver.ux.BDriverJsBuild;

@NiagaraType
@NiagaraSingleton
public final class BNDriverJsBuild
  extends BJsBuild
{
  public static final BNDriverJsBuild INSTANCE = new BNDriverJsBuild();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDriverJsBuild.class);

  private BNDriverJsBuild()
  {
    super("ndriver", BOrd.make("module://ndriver/rc/ndriver.built.min.js"), new Type[] { BDriverJsBuild.TYPE });
  }
}
