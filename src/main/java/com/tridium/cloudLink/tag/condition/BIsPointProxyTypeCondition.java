/*
 * Tags control points whose proxy extension type matches a configured type spec, including
 * subtypes. test needs a set spec and a BControlPoint entity, then checks the point's proxy
 * extension type with Type.is against the resolved reference type. That type is resolved once and
 * cached in proxyType, and changed clears the cache when the spec property is edited.
 */
package com.tridium.cloudLink.tag.condition;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagRuleCondition;
import javax.baja.util.BTypeSpec;

/**
 * A tag rule condition for verifying the proxy extension type of {@linkplain BControlPoint control
 * points} when calculating tag matches.
 */
@NiagaraType
@NiagaraProperty(
  name = "proxyExtType",
  type = "BTypeSpec",
  defaultValue = "BTypeSpec.NULL",
  facets = {
    @Facet(name = "\"showAbstract\"", value = "BBoolean.TRUE"),
    @Facet(name = "\"showInterface\"", value = "BBoolean.TRUE")
  }
)
public class BIsPointProxyTypeCondition
  extends BTagRuleCondition
{
  public final static Property proxyExtType =
    newProperty(0, BTypeSpec.NULL, BFacets.make(
      BFacets.make("showAbstract", BBoolean.TRUE),
      BFacets.make("showInterface", BBoolean.TRUE)));

  public BTypeSpec getProxyExtType()
  {
    return (BTypeSpec) get(proxyExtType);
  }

  /**
   * Set the proxy extension type.
   */
  public void setProxyExtType(BTypeSpec v)
  {
    set(proxyExtType, v, null);
  }

  //region Type
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public final static Type TYPE = Sys.loadType(BIsPointProxyTypeCondition.class);
  //endregion

  /////////////////////////////////////////////////////
  // Lifecycle
  /////////////////////////////////////////////////////

  //region Lifecycle
  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);

    if (p == proxyExtType)
    {
      // Without this reset, test would keep matching against the previously resolved type after
      // the spec is edited.
      proxyType = null;
    }
  }
  //endregion

  /////////////////////////////////////////////////////
  // Matching
  /////////////////////////////////////////////////////

  //region Matching
  private Type referenceType()
  {
    if (proxyType == null)
    {
      // Resolved lazily on first use and reused until proxyExtType changes.
      proxyType = getProxyExtType().getResolvedType();
    }

    return proxyType;
  }

  @Override
  public boolean test(Entity entity)
  {
    // An unset spec makes the condition match nothing, so an unconfigured rule tags no points.
    final boolean isValidProxyExt = !getProxyExtType().isNull();
    // The cast runs only on control points, and referenceType is never resolved for an unset spec.
    return isValidProxyExt
      && entity instanceof BControlPoint
      && (((BControlPoint)entity).getProxyExt().getType().is(referenceType()));
  }

  public boolean testIdealMatch(Type type)
  {
    final boolean isValidProxyExt = !getProxyExtType().isNull();
    // Exact equality, so a subtype of BControlPoint returns false here.
    return isValidProxyExt && type.equals(BControlPoint.TYPE);
  }
  //endregion

  private Type proxyType;
}
