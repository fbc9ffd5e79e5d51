// Stand-in for the host framework: a trigger that fires only when told to.
package javax.baja.control.trigger;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BManualTriggerMode
  extends BTriggerMode
{
  public static BManualTriggerMode make() { return new BManualTriggerMode(); }

  public long nextTime(long after) { return -1; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BManualTriggerMode.class);
}
