/*
 * Registers a chart factory agent on hierarchy:LevelElem that implements BIChartFactory and
 * supplies its behaviour through JavaScript. getJsInfo hands back the HierarchyChartFactory.js
 * module tied to the hierarchy-ux build. The class holds no state, so the same JsInfo serves all
 * callers.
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
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;
import javax.baja.webChart.BIChartFactory;

/**
 * BIHierarchyChartFactory represents a chart factory implementation for the
 * `hierarchy:LevelElem`.
 */
@NiagaraType(
  agent = @AgentOn(types = { "hierarchy:LevelElem" })
)
@NiagaraSingleton
public class BIHierarchyChartFactory extends BSingleton implements BIJavaScript, BIChartFactory
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final BIHierarchyChartFactory INSTANCE = new BIHierarchyChartFactory();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIHierarchyChartFactory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BIHierarchyChartFactory() { }

  // The context is unused; the answer is fixed when the class loads.
  @Override
  public JsInfo getJsInfo(Context cx) { return JS_INFO; }
  // Tied to BHierarchyJsBuild.TYPE, which lists the web chart build among its dependencies.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://hierarchy/rc/bs/HierarchyChartFactory.js"), BHierarchyJsBuild.TYPE);
}
