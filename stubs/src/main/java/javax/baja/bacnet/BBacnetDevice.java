// Stand-in for the host framework: a BACnet device. There is no BACnet line: the objects the remote
// device holds are kept in memory (object name to its property values by property identifier).
package javax.baja.bacnet;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.point.BBacnetPointDeviceExt;
import javax.baja.driver.BDevice;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BBacnetDevice
  extends BDevice
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.DEFAULT, null);
  public static final Property points = newProperty(0, new BBacnetPointDeviceExt(), null);

  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }
  public BBacnetPointDeviceExt getPoints() { return (BBacnetPointDeviceExt)get(points); }

  /** The device at or above c, or null. */
  public static BBacnetDevice above(BComplex c)
  {
    while (c != null && !(c instanceof BBacnetDevice)) c = c.getParent();
    return (BBacnetDevice)c;
  }

  /** The remote device's objects. */
  public Map<String, BFacets> getRemoteObjects() { return remoteObjects; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDevice.class);

  private final Map<String, BFacets> remoteObjects = new LinkedHashMap<>();
}
