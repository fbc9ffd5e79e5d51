/*
 * Defines a fixed Niagara enum of eight values whose ordinals form three flag bits: 1 for Udp, 2
 * for Tcp and 4 for MuliCast, with every other ordinal being the OR of the bits its name joins.
 * Values are looked up by ordinal or tag through the range of the none constant. makeValid first
 * masks an int to its low three bits, so 13 & 0x7 gives 5, Udp_MuliCast, and -1 gives 7.
 */
package com.tridium.lonIp.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *   0 none
 *   1 Udp
 *   2 Tcp
 *   3 Udp_Tcp
 *   4 MuliCast
 *   5 Udp_MuliCast
 *   6 Tcp_MuliCast
 *   7 Udp_Tcp_MultiCast
 */

@NiagaraType

@NiagaraEnum
(
   range =
   {
     @Range("none"),
     @Range("Udp"),
     @Range("Tcp"),
     @Range("Udp_Tcp"),

     @Range("MuliCast"),
     @Range("Udp_MuliCast"),
     @Range("Tcp_MuliCast"),
     @Range("Udp_Tcp_MultiCast")
   }
)

public final class BIpLonIpFlagsEnum extends BFrozenEnum{
  public static final int NONE = 0;
  public static final int UDP = 1;
  public static final int TCP = 2;
  public static final int UDP_TCP = 3;

  // This is the third bit; ordinals 5, 6 and 7 are 4 | 1, 4 | 2 and 4 | 2 | 1.
  public static final int MULI_CAST = 4;
  public static final int UDP_MULI_CAST= 5;
  public static final int TCP_MULI_CAST = 6;
  public static final int UDP_TCP_MULTI_CAST = 7;

  public static final BIpLonIpFlagsEnum none = new BIpLonIpFlagsEnum(NONE);
  public static final BIpLonIpFlagsEnum Udp = new BIpLonIpFlagsEnum(UDP);
  public static final BIpLonIpFlagsEnum Tcp = new BIpLonIpFlagsEnum(TCP);
  public static final BIpLonIpFlagsEnum Udp_Tcp = new BIpLonIpFlagsEnum(UDP_TCP);

  public static final BIpLonIpFlagsEnum MuliCast = new BIpLonIpFlagsEnum(MULI_CAST);
  public static final BIpLonIpFlagsEnum Udp_MuliCast = new BIpLonIpFlagsEnum(UDP_MULI_CAST);
  public static final BIpLonIpFlagsEnum Tcp_MuliCast = new BIpLonIpFlagsEnum(TCP_MULI_CAST);
  public static final BIpLonIpFlagsEnum Udp_Tcp_MultiCast = new BIpLonIpFlagsEnum(UDP_TCP_MULTI_CAST);

  public static BIpLonIpFlagsEnum make(int ordinal) { return (BIpLonIpFlagsEnum)none.getRange().get(ordinal, false); }
  // Tags must match the @Range strings exactly, including the spelling MuliCast for ordinals 4 to
  // 6 and MultiCast for ordinal 7.
  public static BIpLonIpFlagsEnum make(String tag) { return (BIpLonIpFlagsEnum)none.getRange().get(tag); }
  private BIpLonIpFlagsEnum(int ordinal) { super(ordinal); }

  public static final BIpLonIpFlagsEnum DEFAULT = none;

  /**
   * Using ordinal values, non-valid values brought back to valid range.
   */
  public static BIpLonIpFlagsEnum makeValid(int ordinal)
  {     return BIpLonIpFlagsEnum.make(ordinal&0x7  ); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpLonIpFlagsEnum.class);
}
