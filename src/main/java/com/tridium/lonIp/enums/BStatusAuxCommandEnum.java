/*
 * Defines a fixed Niagara enum of five auxiliary status commands with ordinals 0 to 4.
 * StatusNoClear is the default and the constant whose range serves lookups by ordinal or tag. As
 * in the member-state enum there is no makeValid, so make(int) receives ordinals unchanged.
 */
package com.tridium.lonIp.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * 0 StatusNoClear
 * 1 StatusWithClear
 * 2 Registration
 * 3 Membership
 * 4 Route
 */

@NiagaraType
@NiagaraEnum
(
  range =
  {
    @Range("StatusNoClear"),  //0
    @Range("StatusWithClear"),
    @Range("Registration"),
    @Range("Membership"),
    @Range("Route")
  }
)

public final class BStatusAuxCommandEnum extends BFrozenEnum
{
  // Each int equals the position of its tag in the @Range list, from 0 for StatusNoClear to 4 for
  // Route.
  public static final int STATUS_NO_CLEAR = 0;
  public static final int STATUS_WITH_CLEAR = 1;
  public static final int REGISTRATION = 2;
  public static final int MEMBERSHIP = 3;
  public static final int ROUTE = 4;

  public static final BStatusAuxCommandEnum StatusNoClear = new BStatusAuxCommandEnum(STATUS_NO_CLEAR);
  public static final BStatusAuxCommandEnum StatusWithClear = new BStatusAuxCommandEnum(STATUS_WITH_CLEAR);
  public static final BStatusAuxCommandEnum Registration = new BStatusAuxCommandEnum(REGISTRATION);
  public static final BStatusAuxCommandEnum Membership = new BStatusAuxCommandEnum(MEMBERSHIP);
  public static final BStatusAuxCommandEnum Route = new BStatusAuxCommandEnum(ROUTE);

  public static BStatusAuxCommandEnum make(int ordinal) { return (BStatusAuxCommandEnum)StatusNoClear.getRange().get(ordinal, false); }
  public static BStatusAuxCommandEnum make(String tag) { return (BStatusAuxCommandEnum)StatusNoClear.getRange().get(tag); }
  // Private, so the five constants above are the only instances of this class.
  private BStatusAuxCommandEnum(int ordinal) { super(ordinal); }

  public static final BStatusAuxCommandEnum DEFAULT = StatusNoClear;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusAuxCommandEnum.class);
}
