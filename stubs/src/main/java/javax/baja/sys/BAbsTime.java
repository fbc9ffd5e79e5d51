// Stand-in for the host framework: a point in time in milliseconds since the epoch.
package javax.baja.sys;

import java.time.Instant;

public final class BAbsTime
  extends BSimple
  implements Comparable<BAbsTime>
{
  public static final BAbsTime NULL = new BAbsTime(0);
  public static final BAbsTime DEFAULT = NULL;

  public static BAbsTime make(long millis) { return millis == 0 ? NULL : new BAbsTime(millis); }
  /** The time in the zone (encoded as ISO-8601 in UTC all the same). */
  public static BAbsTime make(long millis, javax.baja.timezone.BTimeZone zone) { return make(millis); }
  public static BAbsTime now() { return make(System.currentTimeMillis()); }

  private BAbsTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  public boolean isNull() { return millis == 0; }
  public boolean isAfter(BAbsTime t) { return millis > t.millis; }
  public boolean isBefore(BAbsTime t) { return millis < t.millis; }
  public BAbsTime add(BRelTime r) { return make(millis + r.getMillis()); }
  public BAbsTime subtract(BRelTime r) { return make(millis - r.getMillis()); }
  /** The same time of day one calendar month later, in the local time zone. */
  public BAbsTime nextMonth()
  {
    return make(Instant.ofEpochMilli(millis).atZone(java.time.ZoneId.systemDefault()).plusMonths(1).toInstant().toEpochMilli());
  }

  public BRelTime delta(BAbsTime t) { return BRelTime.make(t.millis - millis); }

  public int compareTo(BAbsTime o) { return Long.compare(millis, o.millis); }

  /** ISO-8601 in UTC. */
  public String encodeToString() { return Instant.ofEpochMilli(millis).toString(); }
  public BObject decodeFromString(String s) { return make(Instant.parse(s).toEpochMilli()); }

  public boolean equals(Object o) { return o instanceof BAbsTime t && t.millis == millis; }
  public int hashCode() { return Long.hashCode(millis); }
  public String toString() { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTime.class);

  private final long millis;
}
