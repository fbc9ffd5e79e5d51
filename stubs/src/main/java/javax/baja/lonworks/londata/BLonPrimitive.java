// Stand-in for the host framework's LonWorks driver: a number field of network variable data.
package javax.baja.lonworks.londata;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Wraps one double, compared with == in equals, so NaN values are never equal.
 */
public final class BLonPrimitive
  extends BSimple
{
  public static BLonPrimitive make(double v) { return new BLonPrimitive(v); }

  private BLonPrimitive(double v) { this.v = v; }

  public double getDataAsDouble() { return v; }

  public boolean equals(Object o) { return o instanceof BLonPrimitive p && p.v == v; }
  public int hashCode() { return Double.hashCode(v); }
  public String toString() { return String.valueOf(v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonPrimitive.class);

  private final double v;
}
