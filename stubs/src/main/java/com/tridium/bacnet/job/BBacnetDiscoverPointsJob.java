// Stand-in for the host framework: the job that discovers the objects of a BACnet device. It reads
// them from the device stand-in's objects: one point child per object; doDiscover reads the
// properties of one.
package com.tridium.bacnet.job;

import java.util.Map;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.job.BJob;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetDiscoverPointsJob
  extends BJob
{
  public BBacnetDiscoverPointsJob(BBacnetDevice device) { this.device = device; }

  public void run(Context cx)
  {
    for (String name : device.getRemoteObjects().keySet())
    {
      BDiscoveryPoint p = new BDiscoveryPoint();
      p.setObjectName(name);
      add(null, p);
    }
  }

  /** The properties of the point's object, one point each; none when the device no longer has it. */
  public BDiscoveryPointTable doDiscover(BDiscoveryPoint point)
  {
    BDiscoveryPointTable table = new BDiscoveryPointTable();
    BFacets props = device.getRemoteObjects().getOrDefault(point.getObjectName(), BFacets.NULL);
    for (Map.Entry<String, BValue> e : props.toMap().entrySet())
    {
      BDiscoveryPoint p = new BDiscoveryPoint();
      p.setObjectName(point.getObjectName());
      p.setPropertyIdentifier(e.getKey());
      p.setValue(e.getValue());
      table.add(null, p);
    }
    return table;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDiscoverPointsJob.class);

  private final BBacnetDevice device;
}
