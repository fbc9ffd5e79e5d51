// Stand-in for the host framework: a control point. Each kind of point declares its "out" status
// value; a proxy extension below the point feeds it from a device.
package javax.baja.control;

import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BControlPoint
  extends BComponent
  implements javax.baja.tag.BIEntity
{
  public BStatusValue getOutStatusValue() { return (BStatusValue)get("out"); }

  /** The proxy extension below this point; a point no driver feeds has a null proxy extension. */
  public BProxyExt getProxyExt()
  {
    BProxyExt[] exts = getChildren(BProxyExt.class);
    return exts.length == 0 ? new javax.baja.control.ext.BNullProxyExt() : exts[0];
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BControlPoint.class);
}
