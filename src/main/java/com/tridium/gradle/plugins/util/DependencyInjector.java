package com.tridium.gradle.plugins.util;

import java.util.Set;

/**
 * Interface for an implementation that can return a set of "dependency"
 * elements to inject.
 */
public interface DependencyInjector
{
  /**
   * Called on the first resolve only. For repeatable names, the returned order is kept.
   */
  Set<DependencyElement> getDependencies();
}
