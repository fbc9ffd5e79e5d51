// Stand-in for the host framework: an event value; its properties carry the event's data.
package javax.baja.event;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BEvent
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEvent.class);
}
