// Stand-in for the host framework's video driver: whether video plays live or from a recording.
package com.tridium.videoDriver.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Two frozen values, live at ordinal 0 and recorded at 1; live is the default.
 */
@NiagaraEnum(range = { @Range(value = "live", ordinal = 0), @Range(value = "recorded", ordinal = 1) })
public final class BPlaybackTypeEnum
  extends BFrozenEnum
{
  public static final BPlaybackTypeEnum live = new BPlaybackTypeEnum(0);
  public static final BPlaybackTypeEnum recorded = new BPlaybackTypeEnum(1);
  public static final BPlaybackTypeEnum DEFAULT = live;

  private BPlaybackTypeEnum(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlaybackTypeEnum.class);
}
