/*
 * Declares the singleton JavaScript build, named "devReg", that lists one minified bundle from the
 * cloudLinkForge module; the device registration widget references its TYPE.
 */
package com.tridium.cloudLink.forge.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

@NiagaraType
@NiagaraSingleton
public final class BDeviceRegistrationWidgetJsBuild
  extends BJsBuild
{
  public static final BDeviceRegistrationWidgetJsBuild INSTANCE = new BDeviceRegistrationWidgetJsBuild();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceRegistrationWidgetJsBuild.class);

//region ///////////// Implementation Code /////////////

  /**
   * This class is a singleton.
   */
  private BDeviceRegistrationWidgetJsBuild()
  {
    // The name and bundle list are fixed here; the array holds a single ord, so any further bundle
    // must be added to it.
    super(
      "devReg",
      new BOrd[] {
        BOrd.make("module://cloudLinkForge/rc/cloudLinkForge.built.min.js")
      });
  }

//endregion
}
