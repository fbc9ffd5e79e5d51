/*
 * Abstract Niagara proxy extension for HTTP inspect points that overrides the inherited
 * readParameters and pointId slots, giving them HTTP inspect defaults and the manager-include
 * facet.
 */
package com.tridium.ddfHttp.point;

import com.tridium.ddf.DdfFacets;
import com.tridium.ddf.point.BDdfProxyExt;
import com.tridium.ddfHttp.identify.BDdfHttpInspectPointId;
import com.tridium.ddfHttp.identify.BDdfHttpInspectReadParams;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "readParameters",
    type = "BDdfIdParams",
    defaultValue = "new BDdfHttpInspectReadParams()",
    facets = { @Facet("DdfFacets.MGR_INCLUDE") },
    override = true
  ),
  @NiagaraProperty(
    name = "pointId",
    type = "BDdfIdParams",
    defaultValue = "new BDdfHttpInspectPointId()",
    facets = { @Facet("DdfFacets.MGR_INCLUDE") },
    override = true
  )
})
public abstract class BDdfHttpInspectProxyExt extends BDdfProxyExt {

  // Flags 0 and a fresh BDdfHttpInspectReadParams default; the manager-include facet keeps this
  // slot visible in the manager.
  public static final Property readParameters = newProperty(0, new BDdfHttpInspectReadParams(), DdfFacets.MGR_INCLUDE);

  public static final Property pointId = newProperty(0, new BDdfHttpInspectPointId(), DdfFacets.MGR_INCLUDE);

  // Returning this class's TYPE, not the parent's, makes the framework use the overridden slot
  // defaults above.
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BDdfHttpInspectProxyExt.class);
}
