/*
 * Declares the quick-search widget as one shared JavaScript-backed instance for the mini form
 * factor. Unlike the other search widgets, it carries no agent annotation. Its module is served
 * through the bundle that BSearchJsBuild describes.
 */
package com.tridium.search.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

@NiagaraType
@NiagaraSingleton
public final class BQuickSearchWidget
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini
{
  public static final BQuickSearchWidget INSTANCE = new BQuickSearchWidget();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BQuickSearchWidget.class);

  private BQuickSearchWidget() {}

  /**
   * The context is ignored, so every caller gets the same shared JsInfo.
   */
  public JsInfo getJsInfo(Context cx) { return jsInfo; }

  private static final JsInfo jsInfo = JsInfo.make(
    BOrd.make("module://search/rc/QuickSearchWidget.js"),
    BSearchJsBuild.TYPE
  );
}
