/*
 * Registers a JavaScript view as an agent on the cloudLinkForge:RpkAuthenticator type and tells
 * the browser which script module to load, paired with the build type declared beside it.
 */
package com.tridium.cloudLink.forge.ux;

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

@NiagaraType(agent = @AgentOn(types = {"cloudLinkForge:RpkAuthenticator"}))
@NiagaraSingleton
public final class BDeviceRegistrationWidget extends BSingleton implements BIJavaScript, BIFormFactorMax
{
  public static final BDeviceRegistrationWidget INSTANCE = new BDeviceRegistrationWidget();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceRegistrationWidget.class);

//region ///////////// Implementation Code /////////////

  /**
   * This class is a singleton.
   */
  private BDeviceRegistrationWidget()
  {
  }

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // The Context is ignored, so every caller gets the same shared JsInfo.
    return jsInfo;
  }

  // Built during static init after INSTANCE, but getJsInfo reads it at call time, so it is set
  // before any use; loading the build's TYPE here ties the widget to that build's bundle.
  private static final JsInfo jsInfo =
    JsInfo.make(
      BOrd.make("module://cloudLinkForge/rc/DeviceRegistrationWidget.js"),
      BDeviceRegistrationWidgetJsBuild.TYPE
    );

//endregion
}
