package com.tridium.ddfHttp.identify;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfHttpInspectReadParams holds the parameters of a read by HTTP inspection.
 */
@NiagaraType
public class BDdfHttpInspectReadParams
  extends BDdfIdParams
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfHttpInspectReadParams.class);
}
