// Stand-in for the host framework: what an ord resolved to.
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

public class OrdTarget
{
  public OrdTarget(BObject object) { this.object = object; }

  public BObject get() { return object; }

  public BComponent getComponent() { return object instanceof BComponent c ? c : null; }

  private final BObject object;
}
