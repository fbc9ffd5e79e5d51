package com.tridium.cloudLink.model;

import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.util.CompUtil;
import com.tridium.util.ComponentTreeCursor;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Relation;
import javax.baja.util.BTypeSpec;

/**
 * The model export policy uses a {@link ComponentTreeCursor} to return components to
 * be exported. Components are also excluded if they are matched by
 * {@link com.tridium.cloudLink.tag.CloudLinkTagUtil#entityExcludedFromModel}.
 * <p>
 * By default all components under the station root are exported. If either of the tables
 * below is populated, they are evaluated using {@link Type#is(Type)}, so inheritance is
 * taken into account:
 * <ul>
 *   <li>The component must be of, or inherit from, a type listed in the componentTypes table.</li>
 *   <li>The component must not be of a type that is listed in, or inherit from, a type
 *   listed in the excludedComponentTypes table.</li>
 * </ul>
 */
@NiagaraType
@NiagaraProperty(
  name = "scope",
  type = "BOrd",
  defaultValue = "BOrd.make(\"station:|slot:/\")",
  flags = 5
)
@NiagaraProperty(
  name = "componentTypes",
  type = "BVector",
  defaultValue = "new BVector()",
  flags = 5
)
@NiagaraProperty(
  name = "excludedComponentTypes",
  type = "BVector",
  defaultValue = "new BVector()",
  flags = 5
)
public class BComponentExportPolicy extends BModelExportPolicy
{
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  /**
   * The scope ord to use as the entry point in the export model.
   * <p>Default is {@code station:|slot:/}
   */
  public BOrd getScope() { return (BOrd)get(scope); }
  public void setScope(BOrd v) { set(scope, v, null); }
  public static final Property scope = newProperty(5, BOrd.make("station:|slot:/"), null);

  /**
   * The list of component types to include in the model.
   */
  public BVector getComponentTypes() { return (BVector)get(componentTypes); }
  public void setComponentTypes(BVector v) { set(componentTypes, v, null); }
  public static final Property componentTypes = newProperty(5, new BVector(), null);

  /**
   * The list of component types to exclude from the model.
   */
  public BVector getExcludedComponentTypes() { return (BVector)get(excludedComponentTypes); }
  public void setExcludedComponentTypes(BVector v) { set(excludedComponentTypes, v, null); }
  public static final Property excludedComponentTypes = newProperty(5, new BVector(), null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentExportPolicy.class);

  ////////////////////////////////////////////////////////////////
  // Initialization
  ////////////////////////////////////////////////////////////////

  @Override
  protected void initialize()
  {
    // Runs on the job thread after postExecute has stored the context. If the scope does not
    // resolve, this throws, and doExecute still calls cleanup, which is why cleanup checks cursor
    // for null.
    cursor = new ComponentTreeCursor(getScope().resolve().getComponent(), context);
    componentTypeIncludedInModel = makeComponentPredicate();
    relationTypeIncludeInModel = makeRelationPredicate(componentTypeIncludedInModel);
  }

  @Override
  protected void cleanup()
  {
    if (cursor != null)
    {
      cursor.close();
      cursor = null;
    }

    // Clearing the flag makes a stray next() after an export throw instead of returning the last
    // component.
    hasNext = false;
    componentTypeIncludedInModel = null;
    relationTypeIncludeInModel = null;
  }

  @Override
  public boolean hasNext()
  {
    try
    {
      // Every call advances the cursor to the next accepted component. Calling hasNext twice
      // without next() skips one component.
      hasNext = false;

      while (cursor.next())
      {
        BValue nextValue = cursor.get();

        // The cursor also yields non-component slot values. These are counted as excluded but
        // never tested against the type filter.
        if (!nextValue.isComponent())
        {
          numExcluded++;

          log.finest(() -> "Excluding (not a component) --> " + nextValue.toDebugString());

          continue;
        }

        // A component must pass both the type filter and the tag-based exclusion. A tagged
        // component is dropped even when its type is included.
        if (componentTypeIncludedInModel.test(nextValue.asComponent()) && !CloudLinkTagUtil.entityExcludedFromModel.test(nextValue.asComponent()))
        {
          numIncluded++;

          hasNext = true;
          next = nextValue.asComponent();

          log.finest(() -> "Including --> " + nextValue.toDebugString());

          break;
        }
        else
        {
          numExcluded++;

          log.finest(() -> "Excluding --> " + nextValue.toDebugString());
        }
      }
    }
    catch (CursorException e)
    {
      // A cursor failure ends the iteration with an error, so a partial model is not exported as
      // if it were complete. The counters keep their values.
      hasNext = false;
      log.severe(() -> "Component tree cursor failed during export: " + e);
      throw new IllegalStateException("Component tree cursor failed during export", e);
    }

    return hasNext;
  }

  @Override
  public BComponent next()
  {
    // Repeated next() calls without hasNext() return the same component again.
    if (!hasNext)
    {
      throw new NoSuchElementException("No more elements are available or you did not first call hasNext().");
    }

    return next;
  }

  /**
   * Return the predicate that should be used to filter components. For components to
   * be returned from the cursor,
   * {@link Predicate#test(Object)} must return {@code true} for the target object.
   *
   * @return The component predicate.
   */
  protected Predicate<BComponent> makeComponentPredicate()
  {
    BVector includedTypesVector = getComponentTypes();
    BVector excludedTypesVector = getExcludedComponentTypes();

    // With both tables empty, every component passes and no type specs are resolved.
    if (includedTypesVector.getSlotCount() == 0 && excludedTypesVector.getSlotCount() == 0)
    {
      return c -> true;
    }

    // Only BTypeSpec children of the vector count. Any other slot in the table is ignored.
    List<Type> includedComponentTypes = Arrays.stream(CompUtil.getDescendants(includedTypesVector, BTypeSpec.class))
      .map(typeSpec -> typeSpec.getResolvedType())
      .collect(Collectors.toList());

    List<Type> excludedComponentTypes = Arrays.stream(CompUtil.getDescendants(excludedTypesVector, BTypeSpec.class))
      .map(typeSpec -> typeSpec.getResolvedType())
      .collect(Collectors.toList());

    return component ->
    {
      Type componentType = component.getType();

      // Type.is matches subtypes, and exclusion wins. A type that is listed in both tables, or
      // that inherits from an excluded type, is always rejected.
      return includedComponentTypes.stream().anyMatch(includedType -> componentType.is(includedType)) &&
        excludedComponentTypes.stream().noneMatch(excludedType -> componentType.is(excludedType));
    };
  }

  /**
   * Return the predicate that should be used to filter the links for exported components.
   *
   * @param componentTypeIncludedInModel The resolved component type filter.
   * @return The resulting filter.
   */
  protected Predicate<Relation> makeRelationPredicate(Predicate<BComponent> componentTypeIncludedInModel)
  {
    // A relation is kept only when its endpoint is a component that passes the type filter.
    // Tag-based exclusion is not applied to the endpoint, and non-component endpoints are always
    // dropped.
    return r ->
    {
      Entity entity = r.getEndpoint();

      if (entity instanceof BComponent)
      {
        return componentTypeIncludedInModel.test((BComponent)entity);
      }

      return false;
    };
  }

  public Predicate<BComponent> getComponentTypeIncludedInModel() { return componentTypeIncludedInModel; }

  public Predicate<Relation> getRelationTypeIncludeInModel() { return relationTypeIncludeInModel; }

  private static final Logger log = Logger.getLogger("cloudLink.model.exportPolicy");

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  protected ComponentTreeCursor cursor;
  /**
   * Neither initialize nor cleanup resets these counters, so the totals carry over from one export
   * to the next.
   */
  protected int numExcluded;
  protected int numIncluded;
  protected boolean hasNext;
  protected BComponent next;
  protected Predicate<BComponent> componentTypeIncludedInModel;
  protected Predicate<Relation> relationTypeIncludeInModel;
}
