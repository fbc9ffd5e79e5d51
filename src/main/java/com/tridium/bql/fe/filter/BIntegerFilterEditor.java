/*
 * Agent on bql:IntegerFilter that directs the web UI to the IntegerFilterEditor script. getJsInfo
 * returns a single precomputed JsInfo that pairs that script with the webEditors build bundling
 * it. Only the mini form factor is declared for this editor.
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
 *  IntegerFilterEditor handles the frontend view for 'bql:IntegerFilter' type.
 *
 */
@NiagaraType(agent = @AgentOn(types = {"bql:IntegerFilter"}))
@NiagaraSingleton
public class BIntegerFilterEditor extends BSingleton implements BIJavaScript, BIFormFactorMini
{
  protected BIntegerFilterEditor() { }

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // Every context, null included, gets the same JsInfo because cx is never used.
    return JS_INFO;
  }

  // Set during class initialization, before INSTANCE is created.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://bql/rc/fe/filter/IntegerFilterEditor.js"), BWebEditorsJsBuild.TYPE);

  public static final BIntegerFilterEditor INSTANCE = new BIntegerFilterEditor();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntegerFilterEditor.class);
}
