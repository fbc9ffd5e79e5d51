// Stand-in for the host framework: a reference to a property of an object, on a device when its
// device id is set.
package javax.baja.bacnet.datatypes;

import java.io.IOException;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetDeviceObjectPropertyReference
  extends BStruct
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.DEFAULT, null);
  public static final Property propertyId = newProperty(0, 85, null);
  public static final Property propertyArrayIndex = newProperty(0, -1, null);
  public static final Property deviceId = newProperty(0, BBacnetObjectIdentifier.DEFAULT, null);

  public BBacnetDeviceObjectPropertyReference() {}

  public BBacnetDeviceObjectPropertyReference(BBacnetObjectIdentifier objectId, int propertyId,
    int propertyArrayIndex, BBacnetObjectIdentifier deviceId)
  {
    set(BBacnetDeviceObjectPropertyReference.objectId, objectId);
    setInt(BBacnetDeviceObjectPropertyReference.propertyId, propertyId, null);
    setInt(BBacnetDeviceObjectPropertyReference.propertyArrayIndex, propertyArrayIndex, null);
    setDeviceId(deviceId);
  }

  public BBacnetObjectIdentifier getDeviceId() { return (BBacnetObjectIdentifier)get(deviceId); }
  public void setDeviceId(BBacnetObjectIdentifier v) { set(deviceId, v, null); }

  public boolean isDeviceIdUsed() { return !getDeviceId().equals(BBacnetObjectIdentifier.DEFAULT); }

  /** device,object,property[,index]: the fields that name the referenced value. */
  public String encodeToString()
    throws IOException
  {
    int index = getInt(propertyArrayIndex);
    return getDeviceId() + "," + get(objectId) + "," + getInt(propertyId) + (index < 0 ? "" : "," + index);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDeviceObjectPropertyReference.class);
}
