// Stand-in for the host framework: a time of day.
package javax.baja.sys;

import java.time.LocalTime;

public final class BTime
  extends BSimple
{
  public static final BTime DEFAULT = new BTime(LocalTime.MIDNIGHT);

  public static BTime make(int hour, int minute, int second) { return new BTime(LocalTime.of(hour, minute, second)); }

  private BTime(LocalTime time) { this.time = time; }

  public LocalTime getLocalTime() { return time; }

  public String encodeToString() { return time.toString(); }
  public BObject decodeFromString(String s) { return new BTime(LocalTime.parse(s)); }

  public boolean equals(Object o) { return o instanceof BTime t && t.time.equals(time); }
  public int hashCode() { return time.hashCode(); }
  public String toString() { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTime.class);

  private final LocalTime time;
}
