package com.tridium.cloudLink.forge.model;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Where the cloud ids of model points come from: always made by the config's cloud id function
 * (cloudId), or taken from the point's driver point id tag when it has one (driverPointId).
 */
@NiagaraType
@NiagaraEnum(
  range = {@Range("cloudId"), @Range("driverPointId")},
  defaultValue = "driverPointId"
)
public final class BModelIdSourceState extends BFrozenEnum
{
  private BModelIdSourceState(final int range) { super(range); }

  public static BModelIdSourceState make(final int ordinal) { return (BModelIdSourceState)cloudId.getRange().get(ordinal, false); }

  public static BModelIdSourceState make(final String tag) { return (BModelIdSourceState)cloudId.getRange().get(tag); }

  public static final int CLOUD_ID = 0;
  public static final int DRIVER_POINT_ID = 1;

  public static final BModelIdSourceState cloudId = new BModelIdSourceState(CLOUD_ID);
  public static final BModelIdSourceState driverPointId = new BModelIdSourceState(DRIVER_POINT_ID);

  public static final BModelIdSourceState DEFAULT = driverPointId;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModelIdSourceState.class);
}
