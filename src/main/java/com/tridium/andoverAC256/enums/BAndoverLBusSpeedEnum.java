/*
 * Defines a fixed Niagara enum with two line speeds whose ordinals are the baud numbers, 300 and
 * 19200. The make methods return the shared constants, looked up by ordinal or by tag.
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
                @Range(value = "baud300",  ordinal = BAndoverLBusSpeedEnum.BAUD_300),
                @Range(value = "baud19200", ordinal = BAndoverLBusSpeedEnum.BAUD_19200),

        }
)


public final class BAndoverLBusSpeedEnum extends BFrozenEnum
{
  // These are baud numbers, not indexes, so there are no ordinals between 0 and 299.
  public static final int BAUD_300  =300;
  public static final int BAUD_19200 = 19200;


  public static final BAndoverLBusSpeedEnum baud300  = new BAndoverLBusSpeedEnum(BAUD_300);
  public static final BAndoverLBusSpeedEnum baud19200 = new BAndoverLBusSpeedEnum(BAUD_19200);


  // Expects the baud number itself: make(19200) returns baud19200, while make(1) matches neither
  // ordinal.
  public static BAndoverLBusSpeedEnum make(int ordinal)
  {
    return (BAndoverLBusSpeedEnum) baud300.getRange().get(ordinal, false);
  }

  // Looks up the annotation tag, for example "baud19200".
  public static BAndoverLBusSpeedEnum make(String tag)
  {
    return (BAndoverLBusSpeedEnum) baud300.getRange().get(tag);
  }

  private BAndoverLBusSpeedEnum(int ordinal)
  {
    super(ordinal);
  }

  // Declared after baud300 because Java does not allow the forward reference in a static
  // initializer.
  public static final BAndoverLBusSpeedEnum DEFAULT = baud300;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverLBusSpeedEnum.class); 
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
