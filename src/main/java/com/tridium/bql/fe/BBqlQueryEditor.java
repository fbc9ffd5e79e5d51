/*
 * Tells the web UI which JavaScript module renders the Bql query editor. getJsInfo hands back one
 * shared JsInfo that names the query builder script and the Bql JS build that bundles it. The
 * marker interfaces declare support for the mini and compact form factors and for offline use.
 */
package com.tridium.bql.fe;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorCompact;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 *  BqlQueryEditor handles the frontend view for 'Bql Query' type.
 *
 */
@NiagaraType
@NiagaraSingleton
public class BBqlQueryEditor extends BSingleton implements BIJavaScript, BIFormFactorMini, BIFormFactorCompact, BIOffline
{
  protected BBqlQueryEditor() { }


  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // The context argument is not read, so every caller gets the same JsInfo.
    return JS_INFO;
  }

  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://bql/rc/builder/BqlQueryBuilder.js"), BBqlJsBuild.TYPE);

  public static final BBqlQueryEditor INSTANCE = new BBqlQueryEditor();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBqlQueryEditor.class);
}
