package com.tridium.hierarchy.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.JsInfo;
import javax.baja.webeditors.menu.BIJavaScriptMenuAgent;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * BLevelElemJavaScriptMenuAgent is the java script menu agent that handles getting
 * the javascript menu items for the LevelElem type.
 *
 */
@NiagaraType(
  agent = @AgentOn(types = { "hierarchy:LevelElem" })
)
@NiagaraSingleton
public class BLevelElemJavaScriptMenuAgent extends BSingleton implements BIJavaScriptMenuAgent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final BLevelElemJavaScriptMenuAgent INSTANCE = new BLevelElemJavaScriptMenuAgent();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLevelElemJavaScriptMenuAgent.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BLevelElemJavaScriptMenuAgent() { }

  // The context is ignored. The same menu script serves every hierarchy:LevelElem, and
  // BIHierarchyChartFactory is also an agent on that type.
  @Override
  public JsInfo getJsInfo(Context cx) { return JS_INFO; }
  // Unlike the other scripts in this package, this one is bound to the web editors build rather
  // than BHierarchyJsBuild.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://hierarchy/rc/bs/levelElemMenuAgent.js"), BWebEditorsJsBuild.TYPE);
}
