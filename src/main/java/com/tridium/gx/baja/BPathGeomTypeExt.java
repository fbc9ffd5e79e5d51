/*
 * Agent on gx:PathGeom that supplies its BajaScript type extension. The single instance returns a
 * static JsInfo for PathGeom.js in the gx build, whatever the context.
 */
package com.tridium.gx.baja;

import com.tridium.gx.ux.BGxJsBuild;

import javax.baja.bajascript.BBajaScriptTypeExt;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIOffline;
import javax.baja.web.js.JsInfo;

/**
 * PathGeomTypeExt is the BajaScript TypeExt which hooks PathGeom and BajaScript.
 */
@NiagaraType(
  agent = @AgentOn(types = { "gx:PathGeom" })
)
@NiagaraSingleton
public class BPathGeomTypeExt
  extends BBajaScriptTypeExt
  implements BIOffline
{

  // Created during class initialization, before TYPE and JS_INFO are assigned. getTypeExtJs reads
  // JS_INFO only when it is called, and by then JS_INFO is set.
  public static final BPathGeomTypeExt INSTANCE = new BPathGeomTypeExt();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPathGeomTypeExt.class);

  protected BPathGeomTypeExt() { super(); }

  public JsInfo getTypeExtJs(Context cx)
  {
    return JS_INFO;
  }

  private static final JsInfo JS_INFO = JsInfo.make(
    BOrd.make("module://gx/rc/baja/PathGeom.js"),
    BGxJsBuild.TYPE);
}
