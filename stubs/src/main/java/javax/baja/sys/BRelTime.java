// Stand-in for the host framework: a length of time in milliseconds.
package javax.baja.sys;

public final class BRelTime
  extends BSimple
  implements Comparable<BRelTime>
{
  public static final BRelTime DEFAULT = new BRelTime(0);
  public static final BRelTime SECOND = new BRelTime(1000L);
  public static final BRelTime MINUTE = new BRelTime(60_000L);
  public static final BRelTime HOUR = new BRelTime(3_600_000L);
  public static final BRelTime DAY = new BRelTime(86_400_000L);

  public static BRelTime make(long millis) { return millis == 0 ? DEFAULT : new BRelTime(millis); }
  public static BRelTime makeSeconds(int s) { return make(s * 1000L); }
  public static BRelTime makeMinutes(int m) { return make(m * 60_000L); }
  public static BRelTime makeHours(int h) { return make(h * 3_600_000L); }
  public static BRelTime makeDays(int d) { return make(d * 86_400_000L); }

  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  /** The whole length in seconds. */
  public int getSeconds() { return (int)(millis / 1000L); }
  /** The whole length in minutes. */
  public int getMinutes() { return (int)(millis / 60_000L); }
  public int getHours() { return (int)(millis / 3_600_000L); }
  public int getDays() { return (int)(millis / 86_400_000L); }

  public int compareTo(BRelTime o) { return Long.compare(millis, o.millis); }
  public BObject decodeFromString(String s) { return make(Long.parseLong(s)); }
  public String encodeToString() { return String.valueOf(millis); }

  public boolean equals(Object o) { return o instanceof BRelTime r && r.millis == millis; }
  public int hashCode() { return Long.hashCode(millis); }
  public String toString() { return millis + "ms"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelTime.class);

  private final long millis;
}
