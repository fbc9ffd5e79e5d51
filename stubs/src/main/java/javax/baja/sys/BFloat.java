// Stand-in for the host framework: a float value.
package javax.baja.sys;

public final class BFloat
  extends BNumber
{
  public static final BFloat DEFAULT = new BFloat(0f);

  public static BFloat make(float v) { return new BFloat(v); }

  private BFloat(float v) { this.v = v; }

  public float getFloat() { return v; }
  public double getNumeric() { return v; }
  public BObject decodeFromString(String s) { return make(Float.parseFloat(s)); }

  public boolean equals(Object o) { return o instanceof BFloat n && Float.valueOf(n.v).equals(v); }
  public int hashCode() { return Float.hashCode(v); }
  public String toString() { return String.valueOf(v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFloat.class);

  private final float v;
}
