// Stand-in for the host framework: the points extension of a BACnet device, which discovers the
// device's objects in a job.
package javax.baja.bacnet.point;

import com.tridium.bacnet.job.BBacnetDiscoverPointsJob;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetPointDeviceExt
  extends BComponent
{
  /** Submits a job that discovers the device's objects; the job's ord. */
  public BOrd doSubmitPointDiscoveryJob(BValue arg)
  {
    return new BBacnetDiscoverPointsJob((BBacnetDevice)getParent()).submit(null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetPointDeviceExt.class);
}
