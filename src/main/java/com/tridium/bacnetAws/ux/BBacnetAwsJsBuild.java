/*
 * Defines a single JavaScript build named "bacnetAws" that points at the module's minified bundle
 * and lists the driver, BACnet and BACnet OWS builds as its dependencies.
 */
package com.tridium.bacnetAws.ux;

import com.tridium.bacnet.fe.BBacnetJsBuild;
import com.tridium.bacnetOws.ux.BBacnetOwsJsBuild;

import javax.baja.driver.ux.BDriverJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

/**
 * Tells Niagara where to find the JavaScript build for the BACnet AWS module.
 */
@NiagaraType
@NiagaraSingleton
public class BBacnetAwsJsBuild
  extends BJsBuild
{
  private BBacnetAwsJsBuild()
  {
    // The Type array names the other JS builds this bundle depends on.
    super("bacnetAws", BOrd.make("module://bacnetAws/rc/bacnetAws.built.min.js"), new Type[] { BDriverJsBuild.TYPE, BBacnetJsBuild.TYPE, BBacnetOwsJsBuild.TYPE } );
  }

  public Type getType()
  {
    return TYPE;
  }

  /**
   * Because the constructor is private, this field holds the only instance, matching the singleton
   * annotation.
   */
  public static final BBacnetAwsJsBuild INSTANCE = new BBacnetAwsJsBuild();
  public static final Type TYPE = Sys.loadType(BBacnetAwsJsBuild.class);
}
