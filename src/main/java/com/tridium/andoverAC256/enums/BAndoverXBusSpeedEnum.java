/*
 * Defines a fixed Niagara enum with two line speeds whose ordinals are the baud numbers, 300 and
 * 2400. The make methods return the shared constants by ordinal or by tag, and baud300 is the
 * default.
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
                @Range(value = "baud300",  ordinal = BAndoverXBusSpeedEnum.BAUD_300),
                @Range(value = "baud2400", ordinal = BAndoverXBusSpeedEnum.BAUD_2400),

        }
)


public final class BAndoverXBusSpeedEnum extends BFrozenEnum
{
  // The ordinals are the baud numbers themselves, so 2400 is a valid ordinal but 1 is not.
  public static final int BAUD_300  =300;
  public static final int BAUD_2400 = 2400;


  public static final BAndoverXBusSpeedEnum baud300  = new BAndoverXBusSpeedEnum(BAUD_300);
  public static final BAndoverXBusSpeedEnum baud2400 = new BAndoverXBusSpeedEnum(BAUD_2400);


  // Pass the speed itself: make(2400) returns baud2400.
  public static BAndoverXBusSpeedEnum make(int ordinal)
  {
    return (BAndoverXBusSpeedEnum) baud300.getRange().get(ordinal, false);
  }

  // Takes the annotation tag, for example "baud2400".
  public static BAndoverXBusSpeedEnum make(String tag)
  {
    return (BAndoverXBusSpeedEnum) baud300.getRange().get(tag);
  }

  private BAndoverXBusSpeedEnum(int ordinal)
  {
    super(ordinal);
  }

  // Declared after baud300 because Java does not allow the forward reference in a static
  // initializer.
  public static final BAndoverXBusSpeedEnum DEFAULT = baud300;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverXBusSpeedEnum.class); 
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
