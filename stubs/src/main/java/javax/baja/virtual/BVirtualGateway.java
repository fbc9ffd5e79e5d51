// Stand-in for the host framework: the gateway to the virtual components of a remote station, the
// space that the ord "virtual:" resolves to from it.
package javax.baja.virtual;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVirtualGateway
  extends BComponent
{
  public BComponentSpace getVirtualSpace()
  {
    if (space == null) space = new BComponentSpace(new BComponent());
    return space;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualGateway.class);

  private BComponentSpace space;
}
