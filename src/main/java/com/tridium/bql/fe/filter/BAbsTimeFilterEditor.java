/*
 * Agent on bql:AbsTimeFilter that tells the web UI which JavaScript editor to load for such
 * filters. getJsInfo returns a fixed JsInfo that pairs the AbsTimeFilterEditor script with the
 * webEditors build that bundles it. Only the mini form factor is declared.
 */
package com.tridium.bql.fe.filter;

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
 *  BAbsTimeFilterEditor handles the frontend view for 'bql:AbsTimeFilter' type.
 *
 */
@NiagaraType(agent = @AgentOn(types = {"bql:AbsTimeFilter"}))
@NiagaraSingleton
public class BAbsTimeFilterEditor extends BSingleton implements BIJavaScript, BIFormFactorMini
{
  protected BAbsTimeFilterEditor() { }

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // The same JsInfo object is returned for any context, including null, since cx is never read.
    return JS_INFO;
  }

  // Resolved once at class load, ahead of INSTANCE and TYPE.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://bql/rc/fe/filter/AbsTimeFilterEditor.js"), BWebEditorsJsBuild.TYPE);

  public static final BAbsTimeFilterEditor INSTANCE = new BAbsTimeFilterEditor();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeFilterEditor.class);
}
