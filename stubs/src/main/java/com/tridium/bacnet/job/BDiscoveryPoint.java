// Stand-in for the host framework: an object found on a BACnet device, or one of its properties.
package com.tridium.bacnet.job;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;

public class BDiscoveryPoint
  extends BComponent
  implements Entity
{
  public static final Property objectName = newProperty(0, "", null);
  public static final Property propertyIdentifier = newProperty(0, "", null);
  public static final Property value = newProperty(0, BString.DEFAULT, null);
  public static final Property facets = newProperty(0, BFacets.NULL, null);

  public String getObjectName() { return getString(objectName); }
  public void setObjectName(String v) { setString(objectName, v, null); }
  public String getPropertyIdentifier() { return getString(propertyIdentifier); }
  public void setPropertyIdentifier(String v) { setString(propertyIdentifier, v, null); }
  public BValue getValue() { return get(value); }
  public void setValue(BValue v) { set(value, v, null); }
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscoveryPoint.class);
}
