/*
 * Attaches a BajaScript type extension to hierarchy:RoleHierarchies, pointing at
 * RoleHierarchies.js in the hierarchy-ux build, in the same way BHierarchySpaceTypeExt does for
 * HierarchySpace.
 */
package com.tridium.hierarchy.ux;

import javax.baja.bajascript.BBajaScriptTypeExt;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.JsInfo;

/**
 * Unlike BHierarchySpaceTypeExt, this class is not final and its constructor is protected.
 */
@NiagaraType(
  agent = @AgentOn(types = { "hierarchy:RoleHierarchies" })
)
@NiagaraSingleton
public class BRoleHierarchiesTypeExt extends BBajaScriptTypeExt
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final BRoleHierarchiesTypeExt INSTANCE = new BRoleHierarchiesTypeExt();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoleHierarchiesTypeExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BRoleHierarchiesTypeExt() { }

  // The context is ignored; the same static JsInfo is returned each time.
  @Override
  public JsInfo getTypeExtJs(Context cx) { return jsInfo; }
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://hierarchy/rc/bs/RoleHierarchies.js"), BHierarchyJsBuild.TYPE);

}
