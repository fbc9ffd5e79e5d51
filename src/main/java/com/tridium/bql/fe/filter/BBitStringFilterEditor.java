/*
 * Links the bql:BitStringFilter type to its browser editor. The AgentOn registration lets the
 * framework find this singleton for that type. getJsInfo then names the BitStringFilterEditor
 * script and the webEditors build it is packaged in. The class declares mini form factor support
 * only.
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
 *  BitStringFilterEditor handles the frontend view for 'bql:BitStringFilter' type.
 *
 */
@NiagaraType(agent = @AgentOn(types = {"bql:BitStringFilter"}))
@NiagaraSingleton
public class BBitStringFilterEditor extends BSingleton implements BIJavaScript, BIFormFactorMini
{
  protected BBitStringFilterEditor() { }

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // The context is ignored; every caller shares one precomputed JsInfo.
    return JS_INFO;
  }

  // Created during static initialization, before INSTANCE is constructed.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://bql/rc/fe/filter/BitStringFilterEditor.js"), BWebEditorsJsBuild.TYPE);

  public static final BBitStringFilterEditor INSTANCE = new BBitStringFilterEditor();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBitStringFilterEditor.class);
}
