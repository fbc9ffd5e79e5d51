// Stand-in for the host framework: component helpers.
package com.tridium.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public final class CompUtil
{
  private CompUtil() {}

  /** The values of the class anywhere below the complex, each parent before its children. */
  @SuppressWarnings("unchecked")
  public static <T> T[] getDescendants(BComplex root, Class<T> cls)
  {
    List<T> found = new ArrayList<>();
    collect(root, cls, found);
    return found.toArray((T[])Array.newInstance(cls, found.size()));
  }

  private static <T> void collect(BComplex c, Class<T> cls, List<T> found)
  {
    for (Property p : c.getPropertiesArray())
    {
      BValue v = c.get(p);
      if (cls.isInstance(v)) found.add(cls.cast(v));
      if (v instanceof BComplex kid) collect(kid, cls, found);
    }
  }

  /** Sets the named property, or adds it with the flags and facets when there is none. */
  public static void setOrAdd(BComponent c, String name, BValue value, int flags, BFacets facets, Context cx)
  {
    if (c.getProperty(name) == null) c.add(name, value, flags, facets, cx);
    else c.set(name, value, cx);
  }
}
