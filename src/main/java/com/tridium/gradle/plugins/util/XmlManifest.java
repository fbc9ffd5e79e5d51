package com.tridium.gradle.plugins.util;

import com.tridium.util.CollectionUtil;

import groovy.lang.Closure;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.MissingMethodException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.gradle.api.Action;

/**
 * XmlManifest
 *
 * Support for a type-safe "manifest".
 *
 * @param <T> describes the "manifest" implementer, typically your class implementing this abstract class.
 */
public abstract class XmlManifest<T extends XmlManifest<T>>
{


  /**
   * Adds configuration.
   * @param action {@link Action}
   * @return non-null configured instance of {@link T}
   */
  public T configure(Action<T> action)
  {
    // This unchecked cast holds only when each subclass passes itself as T.
    @SuppressWarnings("unchecked")
    final T t = (T)this;
    action.execute(t);
    return t;
  }

  /**
   * The class to collect configuration parameters and {@link DependencyInjector} instances, maintain
   * an injection order, and --with a call to {@link #resolve()}--execute
   * and return a "resolved" set of {@link DependencyElement}.
   *
   * {@link GroovyObjectSupport}
   */
  public class DependencyWrapper extends GroovyObjectSupport
  {
    /**
     * Resolves elements.  Resolution order "left to right" is important.
     * <ul>
     *   <li>inserts {@link DependencyInjector} elements</li>
     *   <li>adds the element configurations</li>
     * </ul>
     *
     * Subsequent calls to this method will simply return a new set of the
     * already resolved elements.
     *
     * @return non-null insert-ordered Set of {@link DependencyElement} collection
     * @see DependencyInjector
     */
    @SuppressWarnings("unused") // used in Groovy
    public LinkedHashSet<DependencyElement> resolve()
    {
      // Double-checked locking on the volatile flag makes resolution run once. Later calls only
      // copy the result.
      if (!configured)
      {
        synchronized (this)
        {
          if (!configured)
          {
            // Insert elements from injectors first.
            final Set<DependencyElement> injectedElements = new LinkedHashSet<>();

            // Injectors run in insertion order. Equal elements from different injectors are kept
            // once.
            for (DependencyInjector injector : injectors)
            { injectedElements.addAll(injector.getDependencies()); }

            // Injected elements are handled before the named closures. A closure for a
            // non-repeatable name therefore modifies the injected instance instead of adding a
            // second one.
            configure(injectedElements);

            configured = true;
          }
        }
      }
      // A fresh copy is returned, so callers cannot change the resolved set.
      return new LinkedHashSet<>(elements);
    }

    /**
     * Returns the manifest for which this delegate was constructed.
     */
    @SuppressWarnings("unused") // used in Groovy
    public T getManifest()
    {
      @SuppressWarnings("unchecked")
      final T t = (T)XmlManifest.this;
      return t;
    }

    /**
     * @return configuration symbol and {@link Closure} argument; otherwise {@link MissingMethodException}
     */
    public Object methodMissing(String name, Object argsObject)
    {
      // Groovy passes call arguments as an Object[]. Anything else is rejected.
      if (!(argsObject instanceof Object[]))
      { throw new IllegalArgumentException(); }

      final Object[] args = (Object[])argsObject;
      // Only calls whose first argument is a closure are recorded, keyed by the method name. Every
      // other call becomes a MissingMethodException, as Groovy expects for unknown methods.
      if ((args.length > 0) && (args[0] instanceof Closure))
      {
        // A closure recorded after resolution would never run, so it is refused.
        if (configured)
        { throw new IllegalStateException("Cannot configure after element has already been resolved"); }

        // Closures run in registration order. Registering the same closure instance twice under
        // one name runs it once.
        configurations.computeIfAbsent(name, k -> new LinkedHashSet<>()).add((Closure<?>)args[0]);
        return null;
      }
      throw new MissingMethodException(name, getClass(), args);
    }

    /**
     * Inserts provider
     * @param injector non-null {@link DependencyInjector} instance
     */
    @SuppressWarnings("unused") // used in Groovy
    public void inject(DependencyInjector injector)
    {
      injectors.addLast(injector);
    }

    /**
     * Repeatable elements are emitted in the order they are met. All non-repeatable elements
     * follow after them, one per name.
     */
    private void configure(Set<DependencyElement> injectedElements)
    {
      // elements which can be modified
      final LinkedHashMap<String, DependencyElement> configuredElements = new LinkedHashMap<>();

      // Track injected elements
      for (DependencyElement element : injectedElements)
      {
        // For a non-repeatable name, the first injected element wins and later ones are dropped.
        if (repeatableElements.contains(element.getName()))
        { elements.add(element); }
        else
        { configuredElements.putIfAbsent(element.getName(), element);}
      }

      // Iterate through named configurations.
      for (Map.Entry<String, LinkedHashSet<Closure>> entry : configurations.entrySet())
      {
        final String name = entry.getKey();
        for (Closure<?> c : entry.getValue())
        {
          final boolean isRepeatable = repeatableElements.contains(name);

          // Repeatable elements always get a fresh instance; singlets reuse
          // an already known element of the same name when there is one.
          final DependencyElement element;

          // Several closures for one non-repeatable name all configure the same instance, in
          // order.
          if (isRepeatable)
          { element = new DependencyElement(name); }
          else
          { element = configuredElements.getOrDefault(name, new DependencyElement(name)); }

          // Recreate the named Closure with the element as its delegate and
          // this wrapper as its owner.
          final Closure<?> clone = c.rehydrate(element, this, c.getThisObject());

          // An element is kept only when its closure completes. A reused instance has already been
          // modified before a failure, and it stays in the map with those changes.
          try
          {
            clone.call();

            if (isRepeatable)
            { elements.add(element); }
            else
            { configuredElements.putIfAbsent(name, element); }
          }
          // An element whose configuration raises NoSuchElementException is skipped.
          catch (NoSuchElementException ignore)
          { }
        }
      }

      // Adds the singlets.
      elements.addAll(configuredElements.values());
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Class Impl Data
    ////////////////////////////////////////////////////////////////////////////////
    private volatile boolean configured = false;


    /**
     * These names may appear many times. Every other name yields at most one element.
     */
    private final Set<String> repeatableElements = Collections.unmodifiableSet(CollectionUtil.setOf(new String[] { "module", "dependency" }));


    private final LinkedHashSet<DependencyElement> elements = new LinkedHashSet<>();


    private final Map<String, LinkedHashSet<Closure>> configurations = new LinkedHashMap<>();


    /**
     * Keeps insertion order, which is the order injectors run in.
     */
    private final LinkedList<DependencyInjector> injectors = new LinkedList<>();

  }

}
