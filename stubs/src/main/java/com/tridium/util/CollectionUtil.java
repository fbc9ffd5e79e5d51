// Stand-in for the host framework: collection helpers.
package com.tridium.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtil
{
  private CollectionUtil() {}

  /** A new set of the items, in their order. */
  @SafeVarargs
  public static <T> Set<T> setOf(T... items)
  {
    return new LinkedHashSet<>(Arrays.asList(items));
  }
}
