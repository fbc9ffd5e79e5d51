/*
 * Field editor for gx:Color values, registered as an agent on that type. It names ColorEditor.js
 * in the gx build as its JavaScript. Unlike the other gx editors shown, it declares both the mini
 * and compact form factors.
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
import javax.baja.web.BIFormFactorCompact;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

@NiagaraType(
  agent = @AgentOn(types = { "gx:Color" })
)
@NiagaraSingleton
public class BColorEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIFormFactorCompact, BIOffline
{

  public static final BColorEditor INSTANCE = new BColorEditor();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BColorEditor.class);

  protected BColorEditor() { super(); }

  // The Context is unused, so each caller gets the same static JsInfo.
  public JsInfo getJsInfo(Context cx)
  {
    return JS_INFO;
  }

  // Pairs the editor module with BGxJsBuild.TYPE, the build that the module belongs to.
  private static final JsInfo JS_INFO = JsInfo.make(
    BOrd.make("module://gx/rc/fe/ColorEditor.js"),
    BGxJsBuild.TYPE);

}
