/*
 * A device folder for grouping Modbus slave devices, which accepts as its parent only a slave
 * network or another folder of this kind.
 */
package com.tridium.modbusSlave;

import javax.baja.driver.BDeviceFolder;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BModbusSlaveDeviceFolder
  extends BDeviceFolder
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusSlaveDeviceFolder.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////////////////

  @Override
  public boolean isParentLegal(BComponent c)
  {
    // Accepting this class as a parent lets folders nest to any depth, while the top folder of
    // each chain must sit in a slave network.
    return (c instanceof BModbusSlaveNetwork
      || c instanceof BModbusSlaveDeviceFolder);
  }
}
