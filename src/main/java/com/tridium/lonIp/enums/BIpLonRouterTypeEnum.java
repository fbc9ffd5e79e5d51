/*
 * Defines a fixed Niagara enum of four router kinds with ordinals 0 to 3. Configured is the
 * default and the constant whose range serves lookups by ordinal or tag. The kinds are distinct
 * choices, yet makeValid still keeps only the low two bits of its input, so any int maps into
 * range.
 */
package com.tridium.lonIp.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum
(
  range =
  {
    @Range("Configured"),
    @Range("Learning"),
    @Range("Bridge"),
    @Range("Repeater")
  }
)

public final class BIpLonRouterTypeEnum extends BFrozenEnum{
  /*
  0 Configured
  1 Learning
  2 Bridge
  3 Repeater
  */
  public static final int CONFIGURED = 0;
  public static final int LEARNING = 1;
  public static final int BRIDGE = 2;
  public static final int REPEATER = 3;

  public static final BIpLonRouterTypeEnum Configured = new BIpLonRouterTypeEnum(CONFIGURED);
  public static final BIpLonRouterTypeEnum Learning = new BIpLonRouterTypeEnum(LEARNING);
  public static final BIpLonRouterTypeEnum Bridge = new BIpLonRouterTypeEnum(BRIDGE);
  public static final BIpLonRouterTypeEnum Repeater = new BIpLonRouterTypeEnum(REPEATER);

  public static BIpLonRouterTypeEnum make(int ordinal) { return (BIpLonRouterTypeEnum)Configured.getRange().get(ordinal, false); }
  public static BIpLonRouterTypeEnum make(String tag) { return (BIpLonRouterTypeEnum)Configured.getRange().get(tag); }
  private BIpLonRouterTypeEnum(int ordinal) { super(ordinal); }

  public static final BIpLonRouterTypeEnum DEFAULT = Configured;

  /**
   * Using ordinal values, non-valid values brought back to valid range.
   */
  public static BIpLonRouterTypeEnum makeValid(int ordinal)
  {
    // Masking wraps by four for non-negative input, so 5 gives 1, Learning, and 6 gives 2, Bridge;
    // in two's complement -1 gives 3, Repeater.
    return BIpLonRouterTypeEnum.make(ordinal & 0x3);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpLonRouterTypeEnum.class);
}
