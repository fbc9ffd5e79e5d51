/*
 * Declares the main search widget as one shared JavaScript-backed instance for both the full-size
 * and compact form factors. It is offered as an agent on search:SearchService, but only where the
 * permissions named in requiredPermissions are held. Its module is served through the
 * BSearchJsBuild bundle.
 */
package com.tridium.search.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorCompact;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

@NiagaraType(
  agent = @AgentOn(types = "search:SearchService", requiredPermissions = "ri")
)
@NiagaraSingleton
public final class BSearchWidget
  extends BSingleton
  implements BIJavaScript, BIFormFactorMax, BIFormFactorCompact
{
  public static final BSearchWidget INSTANCE = new BSearchWidget();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSearchWidget.class);

  private BSearchWidget() {}

  /**
   * The context is ignored, so every caller gets the same shared JsInfo.
   */
  public JsInfo getJsInfo(Context cx) { return jsInfo; }

  private static final JsInfo jsInfo = JsInfo.make(
    BOrd.make("module://search/rc/SearchWidget.js"),
    BSearchJsBuild.TYPE
  );
}
