package com.tridium.bacnetOws.ux.device;

import com.tridium.bacnetOws.ux.BBacnetOwsJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BBacnetOwsDeviceUxManager is the JavaScript device manager view agent
 * for the BACnet OWS network, device folders and device manager.
 */
@NiagaraType(
  agent=@AgentOn(
    types = {
    "bacnetOws:BacnetOwsNetwork",
    "bacnetOws:BacnetOwsDeviceFolder",
    "bacnetOws:BacnetOwsDeviceManager" }))
@NiagaraSingleton
public final class BBacnetOwsDeviceUxManager
  extends BSingleton
  implements BIJavaScript,BIFormFactorMax
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Singleton
////////////////////////////////////////////////////////////////

  /**
   * Get the singleton instance.
   */
  public static final BBacnetOwsDeviceUxManager INSTANCE = new BBacnetOwsDeviceUxManager();

////////////////////////////////////////////////////////////////
// BalObject
////////////////////////////////////////////////////////////////

  /**
   * @return the <code>Type</code> for this instance.
   */
  @Override
  public Type getType() { return TYPE; }

  /**
   * Static type reference.
   */
  @SuppressWarnings("hiding")
  public static final Type TYPE = Sys.loadType(BBacnetOwsDeviceUxManager.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private BBacnetOwsDeviceUxManager()
  {
  }

  // The context is never consulted, so every caller and form factor gets the same JsInfo.
  @Override
  public JsInfo getJsInfo(Context cx)
  {
    return JS_INFO;
  }

  // Built once per class load and shared. It pairs the manager's module path with
  // BBacnetOwsJsBuild, naming that build as the one holding this module. The path and the build's
  // bundle must therefore ship in the same bacnetOws module.
  private static final JsInfo JS_INFO =
    JsInfo.make(BOrd.make("module://bacnetOws/rc/wb/mgr/BacnetOwsDeviceUxManager.js"), BBacnetOwsJsBuild.TYPE);
}
