// Stand-in for the host framework: the categories a component is in, which permissions are granted
// by (bit i set: in category i+1).
package javax.baja.category;

import java.math.BigInteger;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCategoryMask
  extends BSimple
{
  public static final BCategoryMask NULL = new BCategoryMask(BigInteger.ZERO);

  public static BCategoryMask make(BigInteger bits) { return bits.signum() == 0 ? NULL : new BCategoryMask(bits); }

  private BCategoryMask(BigInteger bits) { this.bits = bits; }

  public String encodeToString() { return bits.toString(16); }
  public BObject decodeFromString(String s) { return make(new BigInteger(s, 16)); }

  public boolean equals(Object o) { return o instanceof BCategoryMask m && m.bits.equals(bits); }
  public int hashCode() { return bits.hashCode(); }
  public String toString() { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryMask.class);

  private final BigInteger bits;
}
