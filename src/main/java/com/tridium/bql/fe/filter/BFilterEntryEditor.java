/*
 * Agent on bql:FilterEntry that names the browser editor for that type. getJsInfo returns a fixed
 * JsInfo pairing the FilterEntryEditor script with the webEditors build. No other behaviour is
 * defined beyond the type lookup, and only the mini form factor is declared.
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
 *  FilterEntryEditor handles the frontend view for 'bql:FilterEntry' type.
 *
 */
@NiagaraType(agent = @AgentOn(types = {"bql:FilterEntry"}))
@NiagaraSingleton
public class BFilterEntryEditor extends BSingleton implements BIJavaScript, BIFormFactorMini
{
  protected BFilterEntryEditor() { }

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // The context is not read; one shared JsInfo serves all calls.
    return JS_INFO;
  }

  // Initialized before INSTANCE, since static fields run in declaration order.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://bql/rc/fe/filter/FilterEntryEditor.js"), BWebEditorsJsBuild.TYPE);

  public static final BFilterEntryEditor INSTANCE = new BFilterEntryEditor();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilterEntryEditor.class);
}
