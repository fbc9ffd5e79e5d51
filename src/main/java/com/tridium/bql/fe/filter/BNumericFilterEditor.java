/*
 * A single agent registered on two types, bql:FloatFilter and bql:DoubleFilter, so both are edited
 * by the same NumericFilterEditor script. getJsInfo returns one constant JsInfo that pairs that
 * script with the webEditors build. The mini form factor is the only one declared.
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
 *  NumericFilterEditor handles the frontend view for 'bql:FloatFilter' and 'bql:DoubleFilter' type.
 *
 */
@NiagaraType(agent = @AgentOn(types = {"bql:FloatFilter","bql:DoubleFilter"}))
@NiagaraSingleton
public class BNumericFilterEditor extends BSingleton implements BIJavaScript, BIFormFactorMini
{
  protected BNumericFilterEditor() { }

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // The result is the same for both target types and for any context, since neither is
    // consulted.
    return JS_INFO;
  }

  // Initialized at class load, ahead of INSTANCE and TYPE.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://bql/rc/fe/filter/NumericFilterEditor.js"), BWebEditorsJsBuild.TYPE);

  public static final BNumericFilterEditor INSTANCE = new BNumericFilterEditor();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericFilterEditor.class);
}
