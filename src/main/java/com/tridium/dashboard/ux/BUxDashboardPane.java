/*
 * Supplies the browser-side widget for dashboard panes. A shared singleton answers getJsInfo with
 * one fixed JsInfo. That JsInfo names the DashboardPane.js module and ties it to the dashboard
 * JavaScript build type from BDashboardJsBuild.
 */
package com.tridium.dashboard.ux;

import javax.baja.bajaux.BIJavaScriptWidget;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.JsInfo;

/**
 * Registers this type as an agent on dashboard:DashboardPane.
 */
@NiagaraType(
  agent = @AgentOn(
    types = { "dashboard:DashboardPane" }
  )
)
@NiagaraSingleton
public class BUxDashboardPane extends BSingleton
             implements BIJavaScriptWidget
{
  public static final BUxDashboardPane INSTANCE = new BUxDashboardPane();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUxDashboardPane.class);

  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

  protected BUxDashboardPane()
  {
  }


  ///////////////////////////////////////////////////////////////
  // JavaScript widget info
  ///////////////////////////////////////////////////////////////

  public JsInfo getJsInfo(Context cx)
  {
    // Ignores the context and returns the same prebuilt JsInfo on every call.
    return JS_INFO;
  }

  // Built once when the class loads, so every caller shares this one JsInfo naming the pane script
  // and the dashboard build type.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://dashboard/rc/ux/DashboardPane.js"), BDashboardJsBuild.TYPE);
}
