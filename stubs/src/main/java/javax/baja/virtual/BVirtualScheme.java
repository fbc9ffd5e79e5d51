// Stand-in for the host framework: the "virtual" ord scheme; from a virtual gateway it resolves to
// the gateway's virtual space.
package javax.baja.virtual;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType(ordScheme = "virtual")
@NiagaraSingleton
public final class BVirtualScheme
  extends BOrdScheme
{
  public static final BVirtualScheme INSTANCE = new BVirtualScheme();

  private BVirtualScheme() { super("virtual"); }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    if (!(base.get() instanceof BVirtualGateway g)) throw new UnresolvedException("Not a virtual gateway: " + base.get());
    return new OrdTarget(base, g.getVirtualSpace());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualScheme.class);
}
