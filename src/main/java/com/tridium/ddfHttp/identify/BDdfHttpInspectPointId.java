package com.tridium.ddfHttp.identify;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfHttpInspectPointId holds the identity of a point read by HTTP inspection.
 */
@NiagaraType
public class BDdfHttpInspectPointId
  extends BDdfIdParams
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfHttpInspectPointId.class);
}
