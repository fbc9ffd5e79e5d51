// Stand-in for the host framework: the videoDriver JS build of the framework's web client.
package com.tridium.videoDriver.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * The single videoDriver build of the minified module script, listing the web editors build as its
 * one dependency.
 */
@NiagaraType
@NiagaraSingleton
public final class BVideoDriverJsBuild
  extends BJsBuild
{
  public static final BVideoDriverJsBuild INSTANCE = new BVideoDriverJsBuild();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoDriverJsBuild.class);

  private BVideoDriverJsBuild()
  {
    super("videoDriver", BOrd.make("module://videoDriver/rc/videoDriver.built.min.js"), new Type[] { BWebEditorsJsBuild.TYPE });
  }
}
