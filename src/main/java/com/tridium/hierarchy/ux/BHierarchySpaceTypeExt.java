/*
 * Attaches a BajaScript type extension to hierarchy:HierarchySpace as an agent, pointing at the
 * HierarchySpace.js module tied to the hierarchy-ux build. One shared JsInfo is built when the
 * class loads and returned for every context.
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
 * BHierarchySpaceTypeExt extends the hierarchy:HierarchySpace type.
 *
 */
@NiagaraType(
  agent = @AgentOn(types = {"hierarchy:HierarchySpace"})
)
@NiagaraSingleton
public final class BHierarchySpaceTypeExt extends BBajaScriptTypeExt
{
  /**
   * Singleton instance of this type.
   */
  public static final BHierarchySpaceTypeExt INSTANCE = new BHierarchySpaceTypeExt();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHierarchySpaceTypeExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private BHierarchySpaceTypeExt() { }

  // The context is ignored, so each call returns the same static JsInfo.
  @Override
  public JsInfo getTypeExtJs(Context cx) { return jsInfo; }
  // The module path is paired with BHierarchyJsBuild.TYPE, so it is resolved through that build.
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://hierarchy/rc/bs/HierarchySpace.js"), BHierarchyJsBuild.TYPE);
}
