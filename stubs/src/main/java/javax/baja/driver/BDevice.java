// Stand-in for the host framework: a device of a driver network. A device whose configuration is
// unusable is in fatal fault.
package javax.baja.driver;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

public abstract class BDevice
  extends BComponent
{
  public boolean isFault() { return faultCause != null; }
  public boolean isFatalFault() { return fatalFault; }
  public String getFaultCause() { return faultCause == null ? "" : faultCause; }

  public void configFatal(String cause)
  {
    fatalFault = true;
    faultCause = cause;
  }

  /** The type of network this device lives in. */
  public Type getNetworkType() { return BDeviceNetwork.TYPE; }

  /** The network above this device, through its folders; null when there is none. */
  public BDeviceNetwork getNetwork()
  {
    BComplex c = getParent();
    while (c != null && !(c instanceof BDeviceNetwork)) c = c.getParent();
    return (BDeviceNetwork)c;
  }

  private volatile boolean fatalFault;
  private volatile String faultCause;
}
