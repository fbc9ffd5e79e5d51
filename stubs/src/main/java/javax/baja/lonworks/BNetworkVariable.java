// Stand-in for the host framework's LonWorks driver: a network variable; each field of its data is
// a child value of the field's name.
package javax.baja.lonworks;

import javax.baja.lonworks.londata.BLonPrimitive;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNetworkVariable
  extends BComponent
{
  public void setLonInt(String field, int v, Context cx)
  {
    BLonPrimitive p = BLonPrimitive.make(v);
    if (get(field) == null) add(field, p, 0, cx);
    else set(field, p, cx);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkVariable.class);
}
