/*
 * Defines a device folder for the async Modbus driver, registered with the type system, that may
 * only sit under the network or another such folder.
 */
package com.tridium.modbusAsync;

import javax.baja.driver.BDeviceFolder;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BModbusAsyncDeviceFolder extends BDeviceFolder
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusAsyncDeviceFolder.class);

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Allowing a folder as parent lets folders nest under one network; any other parent is
    // rejected.
    return parent instanceof BModbusAsyncNetwork || parent instanceof BModbusAsyncDeviceFolder;
  }

}
