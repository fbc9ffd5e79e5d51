// Stand-in for the host framework: a history import of a BACnet device, naming the property it
// imports.
package com.tridium.bacnet.history;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetDeviceObjectPropertyReference;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractBacnetHistory
  extends BHistoryImport
{
  public static final Property deviceObjectProp = newProperty(0, new BBacnetDeviceObjectPropertyReference(), null);

  public BBacnetDeviceObjectPropertyReference getDeviceObjectProp() { return (BBacnetDeviceObjectPropertyReference)get(deviceObjectProp); }

  /** The device above this import, or null. */
  public BBacnetDevice device() { return BBacnetDevice.above(this); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractBacnetHistory.class);
}
