package com.tridium.cloudLink.history;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * How the station and the cloud agree on the history records sent: in Publish &amp; Subscribe the
 * station keeps the last sent times, in Client &amp; Server it asks the cloud for them.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("PubSub"),
    @Range("ClientServer")
  },
  defaultValue = "PubSub"
)
public final class BHistoryUpdateMode
  extends BFrozenEnum
{
  public static final BHistoryUpdateMode PubSub = new BHistoryUpdateMode(0);
  public static final BHistoryUpdateMode ClientServer = new BHistoryUpdateMode(1);

  public static final BHistoryUpdateMode DEFAULT = PubSub;

  public static BHistoryUpdateMode make(int ordinal)
  {
    return (BHistoryUpdateMode)PubSub.getRange().get(ordinal, false);
  }

  public static BHistoryUpdateMode make(String tag)
  {
    return (BHistoryUpdateMode)PubSub.getRange().get(tag);
  }

  private BHistoryUpdateMode(int ordinal)
  {
    super(ordinal);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryUpdateMode.class);
}
