// Stand-in for the host framework: the space of a tree of components, named by its root.
package javax.baja.space;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BComponentSpace
  extends BSpace
{
  public BComponentSpace(BComponent root) { this.root = root; }

  public BComponent getRootComponent() { return root; }

  public boolean equals(Object o) { return o instanceof BComponentSpace s && s.getClass() == getClass() && s.root == root; }
  public int hashCode() { return System.identityHashCode(root); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentSpace.class);

  private final BComponent root;
}
