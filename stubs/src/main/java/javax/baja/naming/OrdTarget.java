// Stand-in for the host framework: what an ord resolved to, and the target it was resolved from.
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

public class OrdTarget
{
  public OrdTarget(BObject object) { this(null, object); }

  public OrdTarget(OrdTarget base, BObject object)
  {
    this.base = base;
    this.object = object;
  }

  public BObject get() { return object; }

  public OrdTarget getBase() { return base; }

  public BComponent getComponent() { return object instanceof BComponent c ? c : null; }

  private final OrdTarget base;
  private final BObject object;
}
