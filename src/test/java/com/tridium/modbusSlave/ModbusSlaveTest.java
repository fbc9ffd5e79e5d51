/*
 * Boots a station and checks the Modbus slave driver's tree rules: a device two folders below the
 * network reads the network's Modbus mode and network type, the registry offers the slave device
 * manager as an agent on the folder type, and that manager's model offers exactly one new type it
 * can create. A second test checks, without a station, that slave and async devices and folders
 * refuse parents of the other driver, or a bare component, while folders of one driver still nest.
 * The station is stopped in finally so a failed assertion does not leave it running.
 */
package com.tridium.modbusSlave;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Sys;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

import org.junit.jupiter.api.Test;

import com.tridium.modbusAsync.BModbusAsyncDeviceFolder;
import com.tridium.modbusAsync.BModbusAsyncNetwork;
import com.tridium.modbusSlave.ui.BModbusSlaveDeviceManager;
import com.tridium.sys.station.Station;

class ModbusSlaveTest
{
  @Test
  void devicesInNestedFoldersReportTheNetworksModeAndTheManagerOffersSlaveDevices()
  {
    BStation station = Station.boot();
    try
    {
      BModbusSlaveNetwork network = new BModbusSlaveNetwork();
      // The mode is set on the network only; the device reads 1 through two folder levels.
      network.setModbusMode(1);
      station.add("ModbusSlaveNetwork", network);
      BModbusSlaveDeviceFolder north = new BModbusSlaveDeviceFolder(), floor = new BModbusSlaveDeviceFolder();
      network.add("north", north);
      north.add("floor2", floor);
      BModbusSlaveDevice device = new BModbusSlaveDevice();
      floor.add("meter", device);
      assertEquals(1, device.getModbusMode());
      assertEquals(BModbusSlaveNetwork.TYPE, device.getNetworkType());

      TypeInfo[] agents = Sys.getRegistry().getAgents("modbusSlave:ModbusSlaveDeviceFolder");
      assertTrue(Arrays.stream(agents).anyMatch(a -> a.getTypeClass() == BModbusSlaveDeviceManager.class));
      // The manager comes from the registry's type, not from a constructor, as the workbench would
      // get it.
      MgrModel model = ((BModbusSlaveDeviceManager)Sys.getType("modbusSlave:ModbusSlaveDeviceManager").getInstance()).getModel();
      MgrTypeInfo[] types = model.getNewTypes();
      assertEquals(1, types.length);
      // The one type the model offers must make an instance the network accepts as a child.
      network.add("added", types[0].newInstance());
      model.load(network);
      assertEquals(2, model.getRows().length);
    }
    finally
    {
      station.stopStation();
    }
  }

  @Test
  void slaveAndAsyncPartsRefuseForeignParents()
  {
    // A slave device is refused under a plain component.
    assertThrows(IllegalParentException.class, () -> new BComponent().add("d", new BModbusSlaveDevice()));
    assertThrows(IllegalParentException.class, () -> new BModbusAsyncNetwork().add("f", new BModbusSlaveDeviceFolder()));
    // The check holds both ways: an async folder is refused under a slave network, as a slave
    // folder is under an async network.
    assertThrows(IllegalParentException.class, () -> new BModbusSlaveNetwork().add("f", new BModbusAsyncDeviceFolder()));
    BModbusAsyncNetwork async = new BModbusAsyncNetwork();
    BModbusAsyncDeviceFolder folder = new BModbusAsyncDeviceFolder();
    async.add("f", folder);
    folder.add("g", new BModbusAsyncDeviceFolder());
    // getChildren counts only direct children, so the folder nested inside f is not counted and
    // the result is 1.
    assertEquals(1, async.getChildren(BModbusAsyncDeviceFolder.class).length);
  }
}
