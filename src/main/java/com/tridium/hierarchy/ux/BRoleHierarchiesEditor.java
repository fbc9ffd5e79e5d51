/*
 * Supplies the mini form-factor editor for hierarchy:RoleHierarchies as a JavaScript agent, marked
 * BIFormFactorMini and BIOffline. getJsInfo returns a fixed JsInfo for RoleHierarchiesEditor.js in
 * the hierarchy-ux build, whatever the context.
 */
package com.tridium.hierarchy.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * Shares its agent type with BRoleHierarchiesCompactEditor; only the form-factor interface and the
 * script path differ.
 */
@NiagaraType(
  agent = @AgentOn(types = { "hierarchy:RoleHierarchies" })
)
@NiagaraSingleton
public class BRoleHierarchiesEditor extends BSingleton implements BIJavaScript, BIFormFactorMini, BIOffline
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final BRoleHierarchiesEditor INSTANCE = new BRoleHierarchiesEditor();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoleHierarchiesEditor.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BRoleHierarchiesEditor() { }

  @Override
  public JsInfo getJsInfo(Context cx) { return JS_INFO; }
  // Static, so one JsInfo is created when the class loads and reused.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://hierarchy/rc/fe/RoleHierarchiesEditor.js"), BHierarchyJsBuild.TYPE);

}
