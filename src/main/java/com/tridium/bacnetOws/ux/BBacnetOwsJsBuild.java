package com.tridium.bacnetOws.ux;

import com.tridium.bacnet.fe.BBacnetJsBuild;

import javax.baja.driver.ux.BDriverJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

/**
 * BBacnetOwsJsBuild defines the JavaScript build file to use and the
 * JavaScript builds that it depends on.
 */
@NiagaraType
@NiagaraSingleton
public class BBacnetOwsJsBuild
  extends BJsBuild
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Singleton
////////////////////////////////////////////////////////////////

  /**
   * Get the singleton instance.
   */
  public static final BBacnetOwsJsBuild INSTANCE = new BBacnetOwsJsBuild();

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
  public static final Type TYPE = Sys.loadType(BBacnetOwsJsBuild.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private BBacnetOwsJsBuild()
  {
    // Registers the build under the id "bacnetOws", served from the minified bundle in this
    // module. The driver and BACnet JS builds are passed as the builds this one depends on, so
    // their types must stay in this array.
    super(
      "bacnetOws",
      BOrd.make("module://bacnetOws/rc/bacnetOws.built.min.js"),
      new Type[] { BDriverJsBuild.TYPE, BBacnetJsBuild.TYPE });
  }
}
