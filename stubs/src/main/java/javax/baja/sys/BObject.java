// Stand-in for the host framework: the root of all framework objects.
package javax.baja.sys;

public abstract class BObject
  implements BIObject
{
  /** The type the registry made for this class. */
  public Type getType()
  {
    return Sys.loadType(getClass());
  }

  public boolean isComponent() { return this instanceof BComponent; }
  public boolean isSimple() { return this instanceof BSimple; }
  public BComponent asComponent() { return (BComponent)this; }
  public BSimple asSimple() { return (BSimple)this; }

  public BIcon getIcon() { return null; }

  public String toString(Context cx) { return toString(); }

  public boolean equivalent(Object obj) { return equals(obj); }
}
