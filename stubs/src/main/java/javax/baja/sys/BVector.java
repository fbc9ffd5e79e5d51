// Stand-in for the host framework: a struct holding a list of named values, its dynamic properties.
package javax.baja.sys;

public class BVector
  extends BStruct
{
  public Property add(String name, BValue value) { return add(name, value, 0); }

  /** Adds a dynamic property; the name must not be taken. */
  public Property add(String name, BValue value, int flags)
  {
    if (slots().containsKey(name)) throw new IllegalArgumentException("Duplicate slot name: " + name);
    if (value instanceof BComplex c && c.parent != null) throw new IllegalStateException("Value already parented: " + c.getName());
    Property p = addSlot(name, value, flags, null);
    changedInParent();
    return p;
  }

  public void remove(String name) { remove(getProperty(name)); }

  public void remove(Property p)
  {
    if (p == null || !p.isDynamic()) throw new IllegalArgumentException("Not a dynamic property: " + p);
    Entry e = slots().remove(p.getName());
    if (e != null && e.value instanceof BComplex c) c.unparent();
    changedInParent();
  }

  public void rename(Property p, String newName)
  {
    renameSlot(p, newName);
    changedInParent();
  }

  private void changedInParent()
  {
    if (parent != null) parent.fireChanged(propertyInParent, null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVector.class);
}
