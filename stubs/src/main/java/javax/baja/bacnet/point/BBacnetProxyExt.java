// Stand-in for the host framework: the proxy extension of a BACnet point, naming the object and
// property it reads on its device.
package javax.baja.bacnet.point;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.enums.BBacnetPropertyIdentifier;
import javax.baja.driver.point.BProxyExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BBacnetProxyExt
  extends BProxyExt
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.DEFAULT, null);
  public static final Property propertyId = newProperty(0, BBacnetPropertyIdentifier.presentValue, null);
  public static final Property propertyArrayIndex = newProperty(0, -1, null);

  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }
  public BBacnetPropertyIdentifier getPropertyId() { return (BBacnetPropertyIdentifier)get(propertyId); }
  public int getPropertyArrayIndex() { return getInt(propertyArrayIndex); }

  /** The device above this extension, or null. */
  public BBacnetDevice device() { return BBacnetDevice.above(this); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetProxyExt.class);
}
