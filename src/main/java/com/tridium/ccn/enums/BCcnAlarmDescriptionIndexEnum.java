/*
 * Defines a frozen Niagara enum of eight alarm description indexes, Fire through Thermostat, with
 * two reserved slots. The @Range tags give no ordinals, so they are numbered by position from 0 to
 * 7, and the int constants repeat those numbers so callers can work with plain ints. Each tag has
 * one shared instance, and the two make factories map an ordinal or a tag back to it through the
 * type's range.
 */
package com.tridium.ccn.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration of CCN Alarm Index Types
 */
@NiagaraType
@NiagaraEnum(
  range =
  {
		@Range("Fire"),
		@Range("Security"),
		@Range("Reserved1"),
		@Range("Boiler"),
		@Range("Chiller"),
		@Range("AirHandler"),
		@Range("Reserved2"),
		@Range("Thermostat")
    
  }
)

public final class BCcnAlarmDescriptionIndexEnum
  extends BFrozenEnum
{
  // These numbers must follow the tag order in the annotation; if the @Range list were reordered
  // without them, make(int) would return a tag that no longer matches the constant's name.
  public static final int FIRE = 0x00;
  public static final int SECURITY = 0x01;
  public static final int RESERVED_1 = 0x02;
  public static final int BOILER = 0x03;
  public static final int CHILLER = 0x04;
  public static final int AIR_HANDLER = 0x05;
  public static final int RESERVED_2 = 0x06;
  public static final int THERMOSTAT = 0x07;
  
  public static final BCcnAlarmDescriptionIndexEnum Fire = new BCcnAlarmDescriptionIndexEnum(FIRE);
  public static final BCcnAlarmDescriptionIndexEnum Security = new BCcnAlarmDescriptionIndexEnum(SECURITY);
  public static final BCcnAlarmDescriptionIndexEnum Reserved1 = new BCcnAlarmDescriptionIndexEnum(RESERVED_1);
  public static final BCcnAlarmDescriptionIndexEnum Boiler = new BCcnAlarmDescriptionIndexEnum(BOILER);
  public static final BCcnAlarmDescriptionIndexEnum Chiller = new BCcnAlarmDescriptionIndexEnum(CHILLER);
  public static final BCcnAlarmDescriptionIndexEnum AirHandler = new BCcnAlarmDescriptionIndexEnum(AIR_HANDLER);
  public static final BCcnAlarmDescriptionIndexEnum Reserved2 = new BCcnAlarmDescriptionIndexEnum(RESERVED_2);
  public static final BCcnAlarmDescriptionIndexEnum Thermostat = new BCcnAlarmDescriptionIndexEnum(THERMOSTAT);

  /**
   * Factory method with ordinal.
   * @see #make(String)
   */
  public static BCcnAlarmDescriptionIndexEnum make(int ordinal)
  {
    // Fire is used only to reach the range built for the type, so make(5) gives AirHandler.
    return (BCcnAlarmDescriptionIndexEnum)Fire.getRange().get(ordinal, false);
  }

  /**
   * Factory method with string.
   * @see #make(int)
   */
  public static BCcnAlarmDescriptionIndexEnum make(String tag)
  {
    // The tag must match the @Range text exactly, such as "AirHandler", not the constant name
    // AIR_HANDLER.
    return (BCcnAlarmDescriptionIndexEnum)Fire.getRange().get(tag);
  }

  private BCcnAlarmDescriptionIndexEnum(int ordinal)
  {
    super(ordinal);
  }

  public static final BCcnAlarmDescriptionIndexEnum DEFAULT = Fire;

  /**
   * Get the type for this enum class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnAlarmDescriptionIndexEnum.class);
}
