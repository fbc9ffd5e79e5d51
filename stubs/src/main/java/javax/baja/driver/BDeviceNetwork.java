// Stand-in for the host framework: a driver network, the root of its devices and device folders.
package javax.baja.driver;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDeviceNetwork
  extends BComponent
{
  /** The devices of this network, those in its device folders included. */
  public BDevice[] getDevices() { return com.tridium.util.CompUtil.getDescendants(this, BDevice.class); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceNetwork.class);
}
