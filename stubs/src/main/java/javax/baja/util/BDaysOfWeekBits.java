// Stand-in for the host framework: a set of days of the week, bit 0 Sunday to bit 6 Saturday.
package javax.baja.util;

import java.time.DayOfWeek;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDaysOfWeekBits
  extends BSimple
{
  public static final BDaysOfWeekBits ALL = new BDaysOfWeekBits(0x7f);
  public static final BDaysOfWeekBits DEFAULT = ALL;
  public static final BDaysOfWeekBits sunday = new BDaysOfWeekBits(0x01);

  public static BDaysOfWeekBits make(int bits) { return new BDaysOfWeekBits(bits & 0x7f); }

  private BDaysOfWeekBits(int bits) { this.bits = bits; }

  public int getBits() { return bits; }

  public boolean includes(DayOfWeek day) { return (bits & (1 << (day.getValue() % 7))) != 0; }

  public String encodeToString() { return Integer.toHexString(bits); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s, 16)); }

  public boolean equals(Object o) { return o instanceof BDaysOfWeekBits d && d.bits == bits; }
  public int hashCode() { return bits; }
  public String toString() { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaysOfWeekBits.class);

  private final int bits;
}
