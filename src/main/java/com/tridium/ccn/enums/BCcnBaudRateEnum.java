/*
 * Defines a frozen Niagara enum of the three CCN baud rates 9600, 19200 and 38400. Unlike the
 * other enums here, each @Range names its ordinal explicitly. That ordinal is the rate itself, so
 * getOrdinal() on Baud38400 gives 38400.
 */
package com.tridium.ccn.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Enum for CCN Baud Rate
 */
@NiagaraType
@NiagaraEnum(
  range =
  {
    @Range(value = "Baud9600", ordinal = BCcnBaudRateEnum.BAUD_9600),
   @Range(value = "Baud19200", ordinal = BCcnBaudRateEnum.BAUD_19200),
   @Range(value = "Baud38400", ordinal = BCcnBaudRateEnum.BAUD_38400)
  }
)
public final class BCcnBaudRateEnum
  extends BFrozenEnum
{
  // The @Range annotations read these constants, so each rate number is defined once and shared by
  // the tag and the constant.
  public static final int BAUD_9600 = 9600;
  public static final int BAUD_19200 = 19200;
  public static final int BAUD_38400 = 38400;

  public static final BCcnBaudRateEnum Baud9600 = new BCcnBaudRateEnum(BAUD_9600);
  public static final BCcnBaudRateEnum Baud19200 = new BCcnBaudRateEnum(BAUD_19200);
  public static final BCcnBaudRateEnum Baud38400 = new BCcnBaudRateEnum(BAUD_38400);
  
  /**
   * Factory method with ordinal.
   * @see #make(String)
   */
  public static BCcnBaudRateEnum make(int ordinal)
  {
    // Ordinals are rates, not positions: make(19200) returns Baud19200, while make(1) matches none
    // of the three.
    return (BCcnBaudRateEnum)Baud9600.getRange().get(ordinal, false);
  }

  /**
   * Factory method with string.
   * @see #make(int)
   */
  public static BCcnBaudRateEnum make(String tag)
  {
    return (BCcnBaudRateEnum)Baud9600.getRange().get(tag);
  }

  private BCcnBaudRateEnum(int ordinal)
  {
    super(ordinal);
  }

  public static final BCcnBaudRateEnum DEFAULT = Baud9600;

  /**
   * Get the type for this enum class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnBaudRateEnum.class);
}
