/*
 * Field editor for gx:Insets, registered as an agent on that type and declaring the mini form
 * factor. It names InsetsEditor.js in the gx build as its JavaScript.
 */
package com.tridium.gx.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

@NiagaraType(
  agent = @AgentOn(types = { "gx:Insets" })
)
@NiagaraSingleton
public class BInsetsEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{

  // Because the constructor is protected, code outside the package or a subclass reaches the
  // editor only through this instance.
  public static final BInsetsEditor INSTANCE = new BInsetsEditor();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BInsetsEditor.class);

  protected BInsetsEditor() { super(); }

  // The Context is never read, so every call returns the one JsInfo built at class load.
  public JsInfo getJsInfo(Context cx)
  {
    return JS_INFO;
  }

  private static final JsInfo JS_INFO = JsInfo.make(
    BOrd.make("module://gx/rc/fe/InsetsEditor.js"),
    BGxJsBuild.TYPE);
}
