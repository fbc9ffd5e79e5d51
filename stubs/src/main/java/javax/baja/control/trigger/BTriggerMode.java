// Stand-in for the host framework: when a time trigger fires.
package javax.baja.control.trigger;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BTriggerMode
  extends BStruct
{
  /** The next time after the given one (milliseconds) that the trigger fires, or -1 for never. */
  public abstract long nextTime(long after);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTriggerMode.class);
}
