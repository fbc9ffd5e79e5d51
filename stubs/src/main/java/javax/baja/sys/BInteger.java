// Stand-in for the host framework: a int value.
package javax.baja.sys;

public final class BInteger
  extends BNumber
{
  public static final BInteger DEFAULT = new BInteger(0);

  public static BInteger make(int v) { return new BInteger(v); }

  private BInteger(int v) { this.v = v; }

  public int getInt() { return v; }
  public double getNumeric() { return v; }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s)); }

  public boolean equals(Object o) { return o instanceof BInteger n && Integer.valueOf(n.v).equals(v); }
  public int hashCode() { return Integer.hashCode(v); }
  public String toString() { return String.valueOf(v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInteger.class);

  private final int v;
}
