/*
 * Defines a fixed Niagara enum with three choices, never, on every write and only on the first
 * write, with ordinals from 0 to 2. The make methods return the shared constants by ordinal or by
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
                @Range(value = "never",  ordinal = BAndoverSendDisableEnum.NEVER),
                @Range(value = "onEveryWrite", ordinal = BAndoverSendDisableEnum.ON_EVERY_WRITE),
                @Range(value = "onlyOnFirstWrite", ordinal = BAndoverSendDisableEnum.ONLY_ON_FIRST_WRITE),
        }
)


public final class BAndoverSendDisableEnum extends BFrozenEnum
{
  // These consecutive positions from 0 follow the same pattern as the read-enable enum, but the
  // two types are separate and cannot stand in for each other.
  public static final int NEVER             = 0;
  public static final int ON_EVERY_WRITE     = 1;
  public static final int ONLY_ON_FIRST_WRITE = 2;

  // Field names match the annotation tags exactly, for example onlyOnFirstWrite.
  public static final BAndoverSendDisableEnum never              = new BAndoverSendDisableEnum(NEVER);
  public static final BAndoverSendDisableEnum onEveryWrite        = new BAndoverSendDisableEnum(ON_EVERY_WRITE);
  public static final BAndoverSendDisableEnum onlyOnFirstWrite    = new BAndoverSendDisableEnum(ONLY_ON_FIRST_WRITE);


  // make(1) returns onEveryWrite; the lookup goes through never because all the constants share
  // one range.
  public static BAndoverSendDisableEnum make(int ordinal)
  {
    return (BAndoverSendDisableEnum) never.getRange().get(ordinal, false);
  }

  // Looks up the tag text from the annotation, for example "onlyOnFirstWrite".
  public static BAndoverSendDisableEnum make(String tag)
  {
    return (BAndoverSendDisableEnum) never.getRange().get(tag);
  }

  private BAndoverSendDisableEnum(int ordinal)
  {
    super(ordinal);
  }

  // Must follow never in the source, because Java rejects a forward reference otherwise.
  public static final BAndoverSendDisableEnum DEFAULT = never;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverSendDisableEnum.class); 
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
