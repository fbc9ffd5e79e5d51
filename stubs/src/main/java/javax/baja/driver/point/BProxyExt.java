// Stand-in for the host framework: the extension that proxies a control point's value from a
// device. A read that succeeds sets the read value and the point's out; a failed one faults the
// extension's status and the point's out, and keeps the last value read.
package javax.baja.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BProxyExt
  extends BComponent
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public String getFaultCause() { return getString(faultCause); }

  public BControlPoint getParentPoint() { return (BControlPoint)getParent(); }

  /** The last value read, at first a copy of the point's out. */
  public BStatusValue getReadValue()
  {
    BStatusValue v = (BStatusValue)get("readValue");
    return v != null ? v : (BStatusValue)getParentPoint().getOutStatusValue().newCopy();
  }

  public void readOk(BStatusValue v)
  {
    if (get("readValue") == null) add("readValue", (BStatusValue)v.newCopy(), Flags.READONLY);
    else set("readValue", v.newCopy());
    setValues(v, BStatus.ok, "");
  }

  public void readFail(String cause)
  {
    BStatusValue v = (BStatusValue)getReadValue().newCopy();
    v.setStatusFault(true);
    setValues(v, BStatus.makeFault(getStatus(), true), cause);
  }

  private void setValues(BStatusValue v, BStatus s, String cause)
  {
    set(status, s);
    setString(faultCause, cause, null);
    BControlPoint point = getParentPoint();
    if (point != null) point.set("out", v.newCopy());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProxyExt.class);
}
