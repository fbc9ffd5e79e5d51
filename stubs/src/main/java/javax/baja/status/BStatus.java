// Stand-in for the host framework: status bits of a point, service or device.
package javax.baja.status;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds only the bit mask, so two statuses with the same bits are always equal. The framework's
 * status can also carry facets beside its bits, and this stub keeps none.
 */
public final class BStatus
  extends BSimple
{
  public static final int DISABLED      = 0x0001;
  public static final int FAULT         = 0x0002;
  public static final int DOWN          = 0x0004;
  public static final int ALARM         = 0x0008;
  public static final int STALE         = 0x0010;
  public static final int OVERRIDDEN    = 0x0020;
  public static final int NULL          = 0x0040;
  public static final int UNACKED_ALARM = 0x0080;

  public static final BStatus ok = new BStatus(0);
  public static final BStatus DEFAULT = ok;

  public static BStatus make(int bits) { return bits == 0 ? ok : new BStatus(bits); }

  /** The status with one bit set or cleared. */
  public static BStatus make(BStatus status, int bit, boolean set)
  {
    return make(set ? status.bits | bit : status.bits & ~bit);
  }

  public static BStatus makeDown(BStatus status, boolean down) { return make(status, DOWN, down); }
  public static BStatus makeFault(BStatus status, boolean fault) { return make(status, FAULT, fault); }

  private BStatus(int bits) { this.bits = bits; }

  public int getBits() { return bits; }
  public boolean isOk() { return bits == 0; }
  public boolean isDisabled() { return (bits & DISABLED) != 0; }
  public boolean isFault() { return (bits & FAULT) != 0; }
  public boolean isDown() { return (bits & DOWN) != 0; }
  public boolean isAlarm() { return (bits & ALARM) != 0; }
  public boolean isUnackedAlarm() { return (bits & UNACKED_ALARM) != 0; }
  public boolean isStale() { return (bits & STALE) != 0; }
  public boolean isOverridden() { return (bits & OVERRIDDEN) != 0; }
  public boolean isNull() { return (bits & NULL) != 0; }
  public boolean isValid() { return (bits & (DISABLED | FAULT | DOWN | STALE | NULL)) == 0; }

  public boolean equals(Object o) { return o instanceof BStatus s && s.bits == bits; }
  public int hashCode() { return bits; }

  public String toString()
  {
    if (bits == 0) return "{ok}";
    StringBuilder s = new StringBuilder("{");
    for (int i = 0; i < NAMES.size(); i++)
    {
      if ((bits & (1 << i)) != 0) s.append(s.length() > 1 ? "," : "").append(NAMES.get(i));
    }
    return s.append('}').toString();
  }

  /** The status its text {name,...} names. */
  public javax.baja.sys.BObject decodeFromString(String s) throws java.io.IOException
  {
    String body = s.trim();
    if (!body.startsWith("{") || !body.endsWith("}")) throw new java.io.IOException("Invalid status: " + s);
    int b = 0;
    for (String name : body.substring(1, body.length() - 1).split(","))
    {
      int i = NAMES.indexOf(name.trim());
      if (i < 0 && !name.trim().equals("ok") && !name.isBlank()) throw new java.io.IOException("Invalid status: " + s);
      if (i >= 0) b |= 1 << i;
    }
    return make(b);
  }

  private static final java.util.List<String> NAMES = java.util.List.of("disabled", "fault", "down", "alarm", "stale", "overridden", "null", "unackedAlarm");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatus.class);

  private final int bits;
}
