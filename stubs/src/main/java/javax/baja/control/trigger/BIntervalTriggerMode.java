// Stand-in for the host framework: a trigger that fires every interval on the days it names.
package javax.baja.control.trigger;

import java.time.Instant;
import java.time.ZoneId;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;

public class BIntervalTriggerMode
  extends BTriggerMode
{
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(1), null);
  public static final Property daysOfWeek = newProperty(0, BDaysOfWeekBits.ALL, null);

  public static BIntervalTriggerMode make(BRelTime interval, BDaysOfWeekBits days)
  {
    BIntervalTriggerMode mode = new BIntervalTriggerMode();
    mode.set(BIntervalTriggerMode.interval, interval);
    mode.set(daysOfWeek, days);
    return mode;
  }

  public BRelTime getInterval() { return (BRelTime)get(interval); }
  public BDaysOfWeekBits getDaysOfWeek() { return (BDaysOfWeekBits)get(daysOfWeek); }

  public long nextTime(long after)
  {
    long step = getInterval().getMillis();
    if (step <= 0 || getDaysOfWeek().getBits() == 0) return -1;
    long t = after + step;
    while (!getDaysOfWeek().includes(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).getDayOfWeek())) t += step;
    return t;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntervalTriggerMode.class);
}
