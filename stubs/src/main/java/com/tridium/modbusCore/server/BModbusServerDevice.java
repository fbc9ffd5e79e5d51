// Stand-in for the host framework's Modbus driver core: a device this station serves to Modbus
// masters, framed in its network's Modbus mode.
package com.tridium.modbusCore.server;

import com.tridium.modbusCore.BModbusDevice;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BModbusServerDevice
  extends BModbusDevice
{
  public abstract int getModbusMode();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusServerDevice.class);
}
