/*
 * Registers an editor agent for bql:FilterSet. getJsInfo tells the web UI to load the
 * FilterSetEditor script from the webEditors build. The result is one constant JsInfo computed at
 * class load, and the class declares the mini form factor only.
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
 *  FilterSetEditor handles the frontend view for 'bql:FilterSet' type.
 *
 */
@NiagaraType(agent = @AgentOn(types = {"bql:FilterSet"}))
@NiagaraSingleton
public class BFilterSetEditor extends BSingleton implements BIJavaScript, BIFormFactorMini
{
  protected BFilterSetEditor() { }

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // The context plays no part in the result.
    return JS_INFO;
  }

  // Built before INSTANCE and TYPE because statics initialize in textual order.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://bql/rc/fe/filter/FilterSetEditor.js"), BWebEditorsJsBuild.TYPE);

  public static final BFilterSetEditor INSTANCE = new BFilterSetEditor();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilterSetEditor.class);
}
