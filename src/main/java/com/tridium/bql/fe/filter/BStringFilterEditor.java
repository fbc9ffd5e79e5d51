/*
 * Registered as an agent on bql:StringFilter. getJsInfo tells the browser to load the
 * StringFilterEditor script through the webEditors build. The JsInfo is built once and shared, and
 * the class declares the mini form factor only.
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
 *  StringFilterEditor handles the frontend view for 'bql:StringFilter' type.
 *
 */
@NiagaraType(agent = @AgentOn(types = {"bql:StringFilter"}))
@NiagaraSingleton
public class BStringFilterEditor extends BSingleton implements BIJavaScript, BIFormFactorMini
{
  protected BStringFilterEditor() { }

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // The context argument is ignored; each call returns the same static JsInfo.
    return JS_INFO;
  }


  // Created before INSTANCE because static fields initialize in declaration order.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://bql/rc/fe/filter/StringFilterEditor.js"), BWebEditorsJsBuild.TYPE);

  public static final BStringFilterEditor INSTANCE = new BStringFilterEditor();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringFilterEditor.class);
}
