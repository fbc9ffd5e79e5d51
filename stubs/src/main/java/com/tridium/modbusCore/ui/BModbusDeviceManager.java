// Stand-in for the host framework's Modbus driver core: the manager view of a Modbus network's
// devices and folders.
package com.tridium.modbusCore.ui;

import com.tridium.modbusCore.BModbusDevice;

import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrModel;

public abstract class BModbusDeviceManager
  extends BAbstractManager
{
  public abstract class ModbusModel
    extends MgrModel
  {
    protected ModbusModel(BModbusDeviceManager manager) { super(manager); }

    public Type[] getIncludeTypes() { return new Type[] { BModbusDevice.TYPE, BDeviceFolder.TYPE }; }

    /** A new device of the kind this manager adds. */
    protected abstract BModbusDevice getModbusDeviceInstance();
  }
}
