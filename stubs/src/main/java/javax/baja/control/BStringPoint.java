// Stand-in for the host framework: a control point with a string value.
package javax.baja.control;

import javax.baja.status.BStatusString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@javax.baja.nre.annotations.NiagaraType
public class BStringPoint
  extends BControlPoint
{
  public static final Property out = newProperty(Flags.READONLY, new BStatusString(), null);

  public BStatusString getOut() { return (BStatusString)get(out); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringPoint.class);
}
