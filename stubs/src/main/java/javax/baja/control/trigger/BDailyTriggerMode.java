// Stand-in for the host framework: a trigger that fires once a day at a time of day, on the days it
// names (the randomization it keeps is not applied here).
package javax.baja.control.trigger;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;

public class BDailyTriggerMode
  extends BTriggerMode
{
  public static final Property time = newProperty(0, BTime.DEFAULT, null);
  public static final Property daysOfWeek = newProperty(0, BDaysOfWeekBits.ALL, null);
  public static final Property randomization = newProperty(0, BRelTime.DEFAULT, null);

  public static BDailyTriggerMode make(BTime time, BDaysOfWeekBits days, BRelTime randomization)
  {
    BDailyTriggerMode mode = new BDailyTriggerMode();
    mode.set(BDailyTriggerMode.time, time);
    mode.set(daysOfWeek, days);
    mode.set(BDailyTriggerMode.randomization, randomization);
    return mode;
  }

  public BTime getTime() { return (BTime)get(time); }
  public BDaysOfWeekBits getDaysOfWeek() { return (BDaysOfWeekBits)get(daysOfWeek); }

  /**
   * Returns the exact time of day; the framework's daily trigger shifts it by a random amount up
   * to randomization.
   */
  public long nextTime(long after)
  {
    if (getDaysOfWeek().getBits() == 0) return -1;
    ZonedDateTime t = Instant.ofEpochMilli(after).atZone(ZoneId.systemDefault()).with(getTime().getLocalTime());
    while (t.toInstant().toEpochMilli() <= after || !getDaysOfWeek().includes(t.getDayOfWeek())) t = t.plusDays(1);
    return t.toInstant().toEpochMilli();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDailyTriggerMode.class);
}
