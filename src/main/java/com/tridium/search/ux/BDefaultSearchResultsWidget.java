/*
 * Declares the default search results view as one shared JavaScript-backed instance for the
 * full-size form factor, offered as an agent on search:SearchWidget. Its JsInfo pairs the browser
 * module with the build that BSearchJsBuild describes, so the widget's script is served from that
 * search bundle.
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
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

@NiagaraType
(
    agent = @AgentOn(types = "search:SearchWidget")
)
@NiagaraSingleton
public final class BDefaultSearchResultsWidget
  extends BSingleton
  implements BISearchResultsWidget, BIJavaScript, BIFormFactorMax
{
  public static final BDefaultSearchResultsWidget INSTANCE = new BDefaultSearchResultsWidget();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultSearchResultsWidget.class);

  // The private constructor leaves INSTANCE as the only object of this type.
  private BDefaultSearchResultsWidget(){}

  public JsInfo getJsInfo(Context context) { return jsInfo; }

  private static final JsInfo jsInfo = JsInfo.make(
    BOrd.make("module://search/rc/DefaultSearchResultsWidget.js"),
    BSearchJsBuild.TYPE
  );
}
