/*
 * Defines a fixed Niagara enum with three choices, never, on every read and only on the first
 * read, with ordinals from 0 to 2. The make methods return the shared constants by ordinal or by
 * tag, and never is the default.
 */
package com.tridium.andoverAC256.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
        range = {
                @Range(value = "never",  ordinal = BAndoverReadEnabledStateEnum.NEVER),
                @Range(value = "onEveryRead", ordinal = BAndoverReadEnabledStateEnum.ON_EVERY_READ),
                @Range(value = "onlyOnFirstRead", ordinal = BAndoverReadEnabledStateEnum.ONLY_ON_FIRST_READ),
        }
)


public final class  BAndoverReadEnabledStateEnum extends BFrozenEnum
{
  // The ordinals are consecutive positions from 0, and the annotation above refers to them by
  // name.
  public static final int NEVER             = 0;
  public static final int ON_EVERY_READ     = 1;
  public static final int ONLY_ON_FIRST_READ = 2;

  // Field names match the annotation tags exactly, for example onlyOnFirstRead.
  public static final BAndoverReadEnabledStateEnum never              = new BAndoverReadEnabledStateEnum(NEVER);
  public static final BAndoverReadEnabledStateEnum onEveryRead        = new BAndoverReadEnabledStateEnum(ON_EVERY_READ);
  public static final BAndoverReadEnabledStateEnum onlyOnFirstRead    = new BAndoverReadEnabledStateEnum(ONLY_ON_FIRST_READ);


  // make(2) returns onlyOnFirstRead; the range is reached through never, but all three constants
  // share it.
  public static BAndoverReadEnabledStateEnum make(int ordinal)
  {
    return (BAndoverReadEnabledStateEnum) never.getRange().get(ordinal, false);
  }

  // The tag must be spelled as in the annotation, for example "onEveryRead".
  public static BAndoverReadEnabledStateEnum make(String tag)
  {
    return (BAndoverReadEnabledStateEnum) never.getRange().get(tag);
  }

  private BAndoverReadEnabledStateEnum(int ordinal)
  {
    super(ordinal);
  }

  // Placed after never, because Java rejects a forward reference in this initializer.
  public static final BAndoverReadEnabledStateEnum DEFAULT = never;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverReadEnabledStateEnum.class); 
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
