/*
 * Acts as the BajaScript type extension for gx:Image, registered as an agent on that type. Its
 * JavaScript is the Image.js module in the gx build, and one static JsInfo serves every call.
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
 * BImageTypeExt is the BajaScript TypeExt which hooks Image and BajaScript.
 */
@NiagaraType(
  agent = @AgentOn(types = { "gx:Image" })
)
@NiagaraSingleton
public final class BImageTypeExt
  extends BBajaScriptTypeExt
  implements BIOffline
{

  public static final BImageTypeExt INSTANCE = new BImageTypeExt();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BImageTypeExt.class);

  // The constructor is private and the class is final, so INSTANCE is the only object of this
  // type.
  private BImageTypeExt() { super(); }

  // Ignores the Context and returns the shared JsInfo each time, even for a null Context.
  public JsInfo getTypeExtJs(Context cx) { return jsInfo; }

  private static final JsInfo jsInfo = JsInfo.make(
    BOrd.make("module://gx/rc/baja/Image.js"),
    BGxJsBuild.TYPE);
}
