/*
 * Type extension on bql:DynamicTimeRange that supplies the browser-side script for that type.
 * getTypeExtJs returns a single JsInfo naming the DynamicTimeRange utility script inside the Bql
 * JS build. That build in turn depends on the webEditors and bajaui builds. The class is final and
 * its constructor private, so INSTANCE is the only object the class creates.
 */
package com.tridium.bql.fe;

import javax.baja.bajascript.BBajaScriptTypeExt;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIOffline;
import javax.baja.web.js.JsInfo;

/**
 * Type extension to make the DynamicTimeRange agent available to the browser
 *
 */
@NiagaraType(agent = @AgentOn(types = {"bql:DynamicTimeRange"}))
@NiagaraSingleton
public final class BDynamicTimeRangeTypeExt extends BBajaScriptTypeExt implements BIOffline
{
  /** {@inheritDoc} */
  @Override
  public JsInfo getTypeExtJs(Context cx) {
    // The result does not depend on the context argument.
    return jsInfo;
  }

  // Initialized before INSTANCE and TYPE because static fields run in declaration order.
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://bql/rc/util/DynamicTimeRange.js"), BBqlJsBuild.TYPE);

  public static final BDynamicTimeRangeTypeExt INSTANCE = new BDynamicTimeRangeTypeExt();
  public static final Type TYPE = Sys.loadType(BDynamicTimeRangeTypeExt.class);

  /** {@inheritDoc} */
  @Override public Type getType() { return TYPE; }

  /**
   * Private constructor.
   */
  private BDynamicTimeRangeTypeExt() {}

}
