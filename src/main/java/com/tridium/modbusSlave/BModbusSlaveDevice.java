/*
 * A Modbus server device that may be placed only under a slave network or a slave device folder,
 * and that names the slave network type as its network. It holds no Modbus mode of its own; each
 * call reads the mode from its network.
 */
package com.tridium.modbusSlave;

import com.tridium.modbusCore.server.BModbusServerDevice;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BModbusSlaveDevice
  extends BModbusServerDevice
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusSlaveDevice.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////////////////


  @Override
  public Type getNetworkType()
  {
    return BModbusSlaveNetwork.TYPE;
  }

////////////////////////////////////////////////////////////////////////////
// Component
///////////////////////////////////////////////////////////////////////////
  @Override
  public boolean isParentLegal(BComponent c)
  {
    return (c instanceof BModbusSlaveNetwork
       || c instanceof BModbusSlaveDeviceFolder);
  }

  @Override
  public int getModbusMode()
  {
    // The cast expects getNetwork() to return a BModbusSlaveNetwork, so the device follows
    // whatever mode that network currently reports.
    return ((BModbusSlaveNetwork)getNetwork()).getModbusMode();
  }
}
