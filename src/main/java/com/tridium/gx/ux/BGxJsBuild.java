/*
 * Defines the single "gx" JavaScript build that the JsInfo fields in the other classes point to
 * through BGxJsBuild.TYPE. Its bundled file is gx.built.min.js, and it lists the web editors build
 * as the one build it depends on.
 */
package com.tridium.gx.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

@NiagaraType
@NiagaraSingleton
public class BGxJsBuild
  extends BJsBuild
{

  public static final BGxJsBuild INSTANCE = new BGxJsBuild();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BGxJsBuild.class);

  private BGxJsBuild()
  {
    super(
      "gx",
      BOrd.make("module://gx/rc/gx.built.min.js"),
      new Type[] { BWebEditorsJsBuild.TYPE });
  }
}
