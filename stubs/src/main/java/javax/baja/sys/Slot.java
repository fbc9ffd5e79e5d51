// Stand-in for the host framework: a named member of a complex (property, action or topic).
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class Slot
{
  Slot(String name, int flags, BFacets facets, Class<?> declaringClass)
  {
    this.name = name;
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
    this.declaringClass = declaringClass;
  }

  /** The name of the static field that holds a frozen slot, or the name it was added under. */
  public String getName()
  {
    if (name == null && declaringClass != null)
    {
      for (Field f : declaringClass.getDeclaredFields())
      {
        if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) continue;
        try
        {
          f.setAccessible(true);
          if (f.get(null) == this) { name = f.getName(); break; }
        }
        catch (ReflectiveOperationException | RuntimeException ignore)
        {
        }
      }
    }
    return name;
  }

  public int getDefaultFlags() { return flags; }
  public int getFlags() { return flags; }
  public BFacets getFacets() { return facets; }
  public boolean isFrozen() { return declaringClass != null; }
  public boolean isDynamic() { return declaringClass == null; }
  public boolean isProperty() { return this instanceof Property; }
  public boolean isAction() { return this instanceof Action; }
  public boolean isTopic() { return this instanceof Topic; }
  public Property asProperty() { return (Property)this; }
  public Action asAction() { return (Action)this; }
  public Topic asTopic() { return (Topic)this; }

  public String getDefaultDisplayName(Context cx)
  {
    return javax.baja.nre.util.TextUtil.toFriendly(getName());
  }

  public String toString() { return getName(); }

  String name;
  final int flags;
  final BFacets facets;
  final Class<?> declaringClass;
}
