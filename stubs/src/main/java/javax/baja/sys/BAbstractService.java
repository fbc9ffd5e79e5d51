// Stand-in for the host framework: base of station services. serviceStarted checks the licence
// feature the service names; a refused licence puts the service in fatal fault.
package javax.baja.sys;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.status.BStatus;

public abstract class BAbstractService
  extends BComponent
  implements BIService
{
  public static final Property enabled = newProperty(0, true, null);
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public Type[] getServiceTypes() { return new Type[] { getType() }; }

  /** The licence feature this service needs, or null. */
  public Feature getLicenseFeature() { return null; }

  public void serviceStarted()
    throws Exception
  {
    Feature feature = getLicenseFeature();
    try
    {
      if (feature != null) feature.check();
    }
    catch (FeatureNotLicensedException e)
    {
      configFatal(e.getMessage());
    }
  }

  public void serviceStopped() throws Exception {}

  public boolean completesStarted() { return false; }

  /**
   * Completes once the service has started. A service whose completesStarted() is true completes
   * it itself; for the others it is complete at once.
   */
  public java.util.concurrent.CompletableFuture<Void> whenServiceStarted()
  {
    return java.util.concurrent.CompletableFuture.completedFuture(null);
  }

  public void checkParentForRestrictedComponent(BComponent parent, Context cx) {}

  public boolean isFatalFault() { return fatalFault; }

  public void configFatal(String cause)
  {
    fatalFault = true;
    setFaultCause(cause);
    updateStatus();
  }

  /** A configuration fault: FAULT with the cause until configOk. */
  public void configFail(String cause)
  {
    configFault = true;
    setFaultCause(cause);
    updateStatus();
  }

  public void configOk()
  {
    fatalFault = false;
    configFault = false;
    setFaultCause("");
    updateStatus();
  }

  public boolean isOperational() { return isRunning() && getEnabled() && !fatalFault; }

  public boolean isDisabled() { return !getEnabled(); }

  public boolean isFault() { return getStatus().isFault(); }

  /** DISABLED when not enabled, FAULT in fatal or configuration fault; other bits stay. */
  public void updateStatus()
  {
    BStatus s = BStatus.make(getStatus(), BStatus.DISABLED, !getEnabled());
    setStatus(BStatus.make(s, BStatus.FAULT, fatalFault || configFault));
  }

  public void changed(Property p, Context cx)
  {
    if (p == enabled) updateStatus();
  }

  private volatile boolean fatalFault;
  private volatile boolean configFault;
}
