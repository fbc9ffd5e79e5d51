/*
 * Supplies the compact form-factor editor for hierarchy:RoleHierarchies as a JavaScript agent. It
 * implements BIFormFactorCompact and BIOffline and returns the RoleHierarchiesCompactEditor.js
 * module tied to the hierarchy-ux build. BRoleHierarchiesEditor registers the mini form-factor
 * counterpart on the same type.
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
import javax.baja.web.BIFormFactorCompact;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * Registered on the same agent type as BRoleHierarchiesEditor and BRoleHierarchiesTypeExt; the
 * compact marker interface is what sets it apart from the mini editor.
 */
@NiagaraType(
  agent = @AgentOn(types = { "hierarchy:RoleHierarchies" })
)
@NiagaraSingleton
public class BRoleHierarchiesCompactEditor extends BSingleton implements BIJavaScript, BIFormFactorCompact, BIOffline
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final BRoleHierarchiesCompactEditor INSTANCE = new BRoleHierarchiesCompactEditor();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoleHierarchiesCompactEditor.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BRoleHierarchiesCompactEditor() { }

  @Override
  public JsInfo getJsInfo(Context cx) { return JS_INFO; }
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://hierarchy/rc/fe/RoleHierarchiesCompactEditor.js"), BHierarchyJsBuild.TYPE);

}
