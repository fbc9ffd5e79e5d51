/*
 * Registered as an agent on bql:DynamicTimeRange so the framework can offer it for values of that
 * type. getJsInfo points the browser at the DynamicTimeRangeEditor script, which is bundled
 * through the webEditors build rather than the Bql build.
 */
package com.tridium.bql.fe;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 *  DynamicTimeRangeEditor handles the frontend view for 'Dynamic Time Range' type.
 *
 */
@NiagaraType(agent = @AgentOn(types = {"bql:DynamicTimeRange"}))
@NiagaraSingleton
public class BDynamicTimeRangeEditor extends BSingleton implements BIJavaScript, BIFormFactorMini
{
  protected BDynamicTimeRangeEditor() { }

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // The context is not consulted; one shared JsInfo is returned for every call.
    return JS_INFO;
  }

  // Built during class initialization before INSTANCE, because static fields initialize in
  // declaration order.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://bql/rc/fe/DynamicTimeRangeEditor.js"), BWebEditorsJsBuild.TYPE);

  public static final BDynamicTimeRangeEditor INSTANCE = new BDynamicTimeRangeEditor();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicTimeRangeEditor.class);
}
