package com.tridium.modbusSlave;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The network of the Modbus slave devices this station serves. Every device under it frames its
 * messages in the network's Modbus mode.
 */
@NiagaraType
public class BModbusSlaveNetwork
  extends BDeviceNetwork
{
  public static final Property modbusMode = newProperty(0, 0, null);

  public int getModbusMode() { return getInt(modbusMode); }
  public void setModbusMode(int v) { setInt(modbusMode, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusSlaveNetwork.class);
}
