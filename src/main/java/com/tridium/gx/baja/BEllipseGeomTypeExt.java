/*
 * Acts as the BajaScript type extension for gx:EllipseGeom, registered as an agent on that type.
 * Its one shared instance names EllipseGeom.js in the gx build as the JavaScript for that type,
 * and every call gets the same static JsInfo.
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
 * EllipseGeomTypeExt is the BajaScript TypeExt which hooks EllipseGeom and BajaScript.
 */
@NiagaraType(
  agent = @AgentOn(types = { "gx:EllipseGeom" })
)
@NiagaraSingleton
public class BEllipseGeomTypeExt
  extends BBajaScriptTypeExt
  implements BIOffline
{

  public static final BEllipseGeomTypeExt INSTANCE = new BEllipseGeomTypeExt();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BEllipseGeomTypeExt.class);

  protected BEllipseGeomTypeExt() { super(); }

  // The Context is never read, so every caller gets the same JsInfo. JS_INFO is read only when
  // this method is called, so it is set by then even though INSTANCE is created before it.
  public JsInfo getTypeExtJs(Context cx)
  {
    return JS_INFO;
  }

  private static final JsInfo JS_INFO = JsInfo.make(
    BOrd.make("module://gx/rc/baja/EllipseGeom.js"),
    BGxJsBuild.TYPE);
}
