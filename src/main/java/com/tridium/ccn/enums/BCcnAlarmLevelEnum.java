/*
 * Defines a frozen Niagara enum for CCN alarm levels. Its eight tags, Fire through Thermostat, and
 * their ordinals 0 to 7 are the same as in the alarm description index enum. The int constants
 * mirror those positional ordinals. The static instances are the only values the private
 * constructor creates, and the make factories look them up by ordinal or by tag.
 */
package com.tridium.ccn.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCcnAlarmLevelEnum
 *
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

public final class BCcnAlarmLevelEnum
  extends BFrozenEnum
{
  public static final int FIRE = 0x00;
  public static final int SECURITY = 0x01;
  public static final int RESERVED_1 = 0x02;
  public static final int BOILER = 0x03;
  public static final int CHILLER = 0x04;
  public static final int AIR_HANDLER = 0x05;
  public static final int RESERVED_2 = 0x06;
  public static final int THERMOSTAT = 0x07;
  
  public static final BCcnAlarmLevelEnum Fire = new BCcnAlarmLevelEnum(FIRE);
  public static final BCcnAlarmLevelEnum Security = new BCcnAlarmLevelEnum(SECURITY);
  public static final BCcnAlarmLevelEnum Reserved1 = new BCcnAlarmLevelEnum(RESERVED_1);
  public static final BCcnAlarmLevelEnum Boiler = new BCcnAlarmLevelEnum(BOILER);
  public static final BCcnAlarmLevelEnum Chiller = new BCcnAlarmLevelEnum(CHILLER);
  public static final BCcnAlarmLevelEnum AirHandler = new BCcnAlarmLevelEnum(AIR_HANDLER);
  public static final BCcnAlarmLevelEnum Reserved2 = new BCcnAlarmLevelEnum(RESERVED_2);
  public static final BCcnAlarmLevelEnum Thermostat = new BCcnAlarmLevelEnum(THERMOSTAT);

  /**
   * Factory method with ordinal.
   * @see #make(String)
   */
  public static BCcnAlarmLevelEnum make(int ordinal)
  {
    // make(3) returns Boiler, since Boiler is fourth in the @Range list and so has ordinal 3.
    return (BCcnAlarmLevelEnum)Fire.getRange().get(ordinal, false);
  }

  /**
   * Factory method with string.
   * @see #make(int)
   */
  public static BCcnAlarmLevelEnum make(String tag)
  {
    return (BCcnAlarmLevelEnum)Fire.getRange().get(tag);
  }

  private BCcnAlarmLevelEnum(int ordinal)
  {
    super(ordinal);
  }

  // Declared after the instances because Java runs static initializers from top to bottom, and an
  // earlier DEFAULT would hold null.
  public static final BCcnAlarmLevelEnum DEFAULT = Fire;

  /**
   * Get the type for this enum class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnAlarmLevelEnum.class);
}
