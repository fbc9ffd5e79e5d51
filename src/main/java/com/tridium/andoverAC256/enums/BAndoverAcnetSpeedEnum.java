/*
 * Defines a fixed Niagara enum of three line speeds whose ordinals are the baud numbers themselves
 * rather than positions. The make methods look up the shared constants by ordinal or by tag.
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
                @Range(value = "baud300",  ordinal = BAndoverAcnetSpeedEnum.BAUD_300),
                @Range(value = "baud1200", ordinal = BAndoverAcnetSpeedEnum.BAUD_1200),
                @Range(value = "baud9600", ordinal = BAndoverAcnetSpeedEnum.BAUD_9600),
        }
)


public final class BAndoverAcnetSpeedEnum extends BFrozenEnum
{
  // Each ordinal is the speed itself, so the integer 9600 selects baud9600; the annotation above
  // refers to these constants so that the two stay in step.
  public static final int BAUD_300  = 300;
  public static final int BAUD_1200 = 1200;
  public static final int BAUD_9600 = 9600;

  public static final BAndoverAcnetSpeedEnum baud300  = new BAndoverAcnetSpeedEnum(BAUD_300);
  public static final BAndoverAcnetSpeedEnum baud1200 = new BAndoverAcnetSpeedEnum(BAUD_1200);
  public static final BAndoverAcnetSpeedEnum baud9600 = new BAndoverAcnetSpeedEnum(BAUD_9600);

  // Takes a baud number, not an index: make(1200) returns baud1200, while make(1) matches none of
  // the three ordinals.
  public static BAndoverAcnetSpeedEnum make(int ordinal)
  {
    return (BAndoverAcnetSpeedEnum) baud300.getRange().get(ordinal, false);
  }

  // Matches the tag text exactly as written in the annotation, for example "baud9600".
  public static BAndoverAcnetSpeedEnum make(String tag)
  {
    return (BAndoverAcnetSpeedEnum) baud300.getRange().get(tag);
  }

  private BAndoverAcnetSpeedEnum(int ordinal)
  {
    super(ordinal);
  }

  // Must come after baud300 in the source, because Java rejects a forward reference to a static
  // field inside this initializer.
  public static final BAndoverAcnetSpeedEnum DEFAULT = baud300;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverAcnetSpeedEnum.class); 
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
