/*
 * Defines a fixed Niagara enum of four values whose ordinals act as two flag bits, 1 and 2, with
 * ordinal 3 being their combination. Instances are created once as constants and looked up by
 * ordinal or tag through the range of the none constant. makeValid keeps only the low two bits of
 * any int before that lookup, so for example 6 & 0x3 gives 2 and returns Security.
 */
package com.tridium.lonIp.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class represents the following ordinals
 * 0 none
 * 1 AllBroadCasts
 * 2 Security
 * 3 AllBroadCasts_Security
 *
 */

@NiagaraType

@NiagaraEnum
(
  range =
  {
    @Range("none"),
    @Range("AllBroadCasts"),
    @Range("Security"),
    @Range("AllBroadCasts_Security")
  }
)

public final class BIpLonCnFlagsEnum extends BFrozenEnum{
  public static final int NONE = 0;
  public static final int ALL_BROAD_CASTS = 1;
  public static final int SECURITY = 2;
  // Ordinal 3 is the bitwise OR of the two single flags, 1 | 2.
  public static final int ALL_BROAD_CASTS_SECURITY = 3;
  public static final BIpLonCnFlagsEnum none = new BIpLonCnFlagsEnum(NONE);
  public static final BIpLonCnFlagsEnum AllBroadCasts = new BIpLonCnFlagsEnum(ALL_BROAD_CASTS);
  public static final BIpLonCnFlagsEnum Security = new BIpLonCnFlagsEnum(SECURITY);
  public static final BIpLonCnFlagsEnum AllBroadCasts_Security = new BIpLonCnFlagsEnum(ALL_BROAD_CASTS_SECURITY);

  public static BIpLonCnFlagsEnum make(int ordinal) { return (BIpLonCnFlagsEnum)none.getRange().get(ordinal, false); }
  public static BIpLonCnFlagsEnum make(String tag) { return (BIpLonCnFlagsEnum)none.getRange().get(tag); }
  // Private, so the four constants above are the only instances of this final class.
  private BIpLonCnFlagsEnum(int ordinal) { super(ordinal); }

  public static final BIpLonCnFlagsEnum DEFAULT = none;

  /**
   * Using ordinal values, non-valid values brought back to valid range.
   */
  public static BIpLonCnFlagsEnum makeValid(int ordinal)
  {     return BIpLonCnFlagsEnum.make(ordinal&0x3); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpLonCnFlagsEnum.class);
}
