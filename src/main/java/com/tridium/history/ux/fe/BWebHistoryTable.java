/*
 * Provides a singleton agent offered on IHistory, HistoryExt and HistoryTable objects to users
 * holding read permission. It presents the objects through a browser-side script. getJsInfo hands
 * out one shared JsInfo that names the WebHistoryTable script and the history build that bundles
 * it.
 */
package com.tridium.history.ux.fe;

import com.tridium.history.ux.BHistoryJsBuild;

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

/**
 * Agent used for HistoryTable
 *
 */
@NiagaraType
  (
    agent = @AgentOn
      (
        types = { "history:IHistory", "history:HistoryExt", "history:HistoryTable" },
        requiredPermissions = "r"
      )
  )
@NiagaraSingleton
public class BWebHistoryTable
  extends BSingleton
  implements BIJavaScript, BIFormFactorMax
{
  // The context is ignored, so every caller gets the same JsInfo object.
  public JsInfo getJsInfo(Context cx)
  {
    return jsInfo;
  }

  // This is built once when the class loads. It links the script to BHistoryJsBuild.TYPE so the
  // script is resolved as part of that build.
  private static final JsInfo jsInfo =
    JsInfo.make(
      BOrd.make("module://history/rc/fe/WebHistoryTable.js"),
      BHistoryJsBuild.TYPE);

//////////////////////////////////////////////////////////////////
// Registration
//////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /** Singleton instance constant. */
  public static final BWebHistoryTable INSTANCE = new BWebHistoryTable();

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebHistoryTable.class);

  // The constructor is protected, so outside code must use INSTANCE.
  protected BWebHistoryTable() {}

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
