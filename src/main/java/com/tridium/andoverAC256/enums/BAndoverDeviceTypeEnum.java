/*
 * Defines a fixed Niagara enum that picks between two Andover controller models, with ordinals 0
 * and 1. The make methods return the shared constants, looked up by ordinal or by tag.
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
                @Range(value = "ac256",  ordinal = BAndoverDeviceTypeEnum.AC_256),
                @Range(value = "ac8",    ordinal = BAndoverDeviceTypeEnum.AC_8),

        }
)


public final class BAndoverDeviceTypeEnum extends BFrozenEnum
{
  // Unlike the speed enums, these ordinals are plain positions that start at 0.
  public static final int AC_256  =0;
  public static final int AC_8    = 1;


  public static final BAndoverDeviceTypeEnum ac256    = new BAndoverDeviceTypeEnum(AC_256);
  public static final BAndoverDeviceTypeEnum ac8      = new BAndoverDeviceTypeEnum(AC_8);


  // The range comes from any one constant, since all of them share the type's single range;
  // make(1) returns ac8.
  public static BAndoverDeviceTypeEnum make(int ordinal)
  {
    return (BAndoverDeviceTypeEnum) ac256.getRange().get(ordinal, false);
  }

  // The tag must match the annotation text, for example "ac8".
  public static BAndoverDeviceTypeEnum make(String tag)
  {
    return (BAndoverDeviceTypeEnum) ac256.getRange().get(tag);
  }

  private BAndoverDeviceTypeEnum(int ordinal)
  {
    super(ordinal);
  }

  // Must follow ac256 in the source, because Java rejects the forward reference otherwise.
  public static final BAndoverDeviceTypeEnum DEFAULT = ac256;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverDeviceTypeEnum.class); 
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
