/*
 * Provides a Workbench device manager for Modbus slave devices, offered as a view on the slave
 * network and slave device folder for users with read permission. It swaps in its own model, which
 * offers only the slave device type for creation and builds new slave devices, leaving the rest of
 * the work to the inherited Modbus manager and model.
 */
package com.tridium.modbusSlave.ui;

import com.tridium.modbusCore.BModbusDevice;
import com.tridium.modbusCore.ui.BModbusDeviceManager;
import com.tridium.modbusSlave.BModbusSlaveDevice;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

@NiagaraType(
        agent = @AgentOn(
                types = {
                        "modbusSlave:ModbusSlaveNetwork",
                        "modbusSlave:ModbusSlaveDeviceFolder"
                },
                requiredPermissions = "r"
        )
)
public class BModbusSlaveDeviceManager extends BModbusDeviceManager {

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusSlaveDeviceManager.class);

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  protected MgrModel makeModel()
  {
    // The inner model holds a reference back to this manager instance.
    return new ModbusSlaveModel(this);
  }

  public class ModbusSlaveModel extends ModbusModel
  {

    ModbusSlaveModel(BModbusSlaveDeviceManager manager)
    {
      super(manager);
    }

    public MgrTypeInfo[] getNewTypes()
    {
      // The array holds a single entry, so the slave device is the only type offered.
      return MgrTypeInfo.makeArray(BModbusSlaveDevice.TYPE);
    }

    protected BModbusDevice getModbusDeviceInstance()
    {
      // Each call returns a new, unconfigured slave device instance.
      return new BModbusSlaveDevice();
    }

  }
}
