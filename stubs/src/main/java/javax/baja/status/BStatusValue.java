// Stand-in for the host framework: a point value together with its status.
package javax.baja.status;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BStatusValue
  extends BStruct
{
  public static final Property status = newProperty(0, BStatus.ok, null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  /** The value beside the status: each kind of status value names it "value". */
  public javax.baja.sys.BValue getValueValue() { return get("value"); }

  public void setStatusOverridden(boolean v) { setStatus(BStatus.make(getStatus(), BStatus.OVERRIDDEN, v)); }
  public void setStatusFault(boolean v) { setStatus(BStatus.makeFault(getStatus(), v)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusValue.class);
}
