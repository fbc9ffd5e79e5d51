// Stand-in for the host framework: a BACnet object identifier (object type and instance number).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetObjectIdentifier
  extends BSimple
{
  /** No object. */
  public static final BBacnetObjectIdentifier DEFAULT = new BBacnetObjectIdentifier(-1, -1);

  public static BBacnetObjectIdentifier make(int objectType, int instanceNumber)
  {
    return new BBacnetObjectIdentifier(objectType, instanceNumber);
  }

  private BBacnetObjectIdentifier(int objectType, int instanceNumber)
  {
    this.objectType = objectType;
    this.instanceNumber = instanceNumber;
  }

  public int getObjectType() { return objectType; }
  public int getInstanceNumber() { return instanceNumber; }

  public boolean equals(Object o)
  {
    return o instanceof BBacnetObjectIdentifier i && i.objectType == objectType && i.instanceNumber == instanceNumber;
  }

  public int hashCode() { return objectType * 31 + instanceNumber; }
  public String toString() { return objectType + ":" + instanceNumber; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetObjectIdentifier.class);

  private final int objectType;
  private final int instanceNumber;
}
