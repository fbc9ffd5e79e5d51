// Stand-in for the host framework: a long value.
package javax.baja.sys;

public final class BLong
  extends BNumber
{
  public static final BLong DEFAULT = new BLong(0L);

  public static BLong make(long v) { return new BLong(v); }

  private BLong(long v) { this.v = v; }

  public long getLong() { return v; }
  public double getNumeric() { return v; }
  public BObject decodeFromString(String s) { return make(Long.parseLong(s)); }

  public boolean equals(Object o) { return o instanceof BLong n && Long.valueOf(n.v).equals(v); }
  public int hashCode() { return Long.hashCode(v); }
  public String toString() { return String.valueOf(v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLong.class);

  private final long v;
}
