// Stand-in for the host framework: a double value.
package javax.baja.sys;

public final class BDouble
  extends BNumber
{
  public static final BDouble DEFAULT = new BDouble(0d);

  public static BDouble make(double v) { return new BDouble(v); }

  private BDouble(double v) { this.v = v; }

  public double getDouble() { return v; }
  public double getNumeric() { return v; }
  public BObject decodeFromString(String s) { return make(Double.parseDouble(s)); }

  public boolean equals(Object o) { return o instanceof BDouble n && Double.valueOf(n.v).equals(v); }
  public int hashCode() { return Double.hashCode(v); }
  public String toString() { return String.valueOf(v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDouble.class);

  private final double v;
}
