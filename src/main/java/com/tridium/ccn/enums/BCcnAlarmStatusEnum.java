/*
 * Defines a frozen Niagara enum of six alarm status values: Normal, HardwareCommError,
 * SoftwareError, LoAlarm, HiAlarm and Alarm. The hex constants 0x00 to 0x05 equal the positional
 * ordinals that the @Range list assigns. An int status is turned into its instance with make(int),
 * and a tag string with make(String).
 */
package com.tridium.ccn.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration of Alarm Status strings
 *
 */
@NiagaraType
@NiagaraEnum(
  range =
  {
		@Range("Normal"),
		@Range("HardwareCommError"),
		@Range("SoftwareError"),
		@Range("LoAlarm"),
		@Range("HiAlarm"),
		@Range("Alarm")
    
  }
)

public final class BCcnAlarmStatusEnum
  extends BFrozenEnum
{
  // Each value must keep matching its tag's position in the @Range list, since the list itself
  // states no ordinals.
  public static final int NORMAL = 0x00;
  public static final int HARDWARE_COMM_ERROR = 0x01;
  public static final int SOFTWARE_ERROR = 0x02;
  public static final int LO_ALARM = 0x03;
  public static final int HI_ALARM = 0x04;
  public static final int ALARM = 0x05;
  
  public static final BCcnAlarmStatusEnum Normal = new BCcnAlarmStatusEnum(NORMAL);
  public static final BCcnAlarmStatusEnum HardwareCommError = new BCcnAlarmStatusEnum(HARDWARE_COMM_ERROR);
  public static final BCcnAlarmStatusEnum SoftwareError = new BCcnAlarmStatusEnum(SOFTWARE_ERROR);
  public static final BCcnAlarmStatusEnum LoAlarm = new BCcnAlarmStatusEnum(LO_ALARM);
  public static final BCcnAlarmStatusEnum HiAlarm = new BCcnAlarmStatusEnum(HI_ALARM);
  public static final BCcnAlarmStatusEnum Alarm = new BCcnAlarmStatusEnum(ALARM);
  
  /**
   * Factory method with ordinal.
   * @see #make(String)
   */
  public static BCcnAlarmStatusEnum make(int ordinal)
  {
    return (BCcnAlarmStatusEnum)Normal.getRange().get(ordinal, false);
  }

  /**
   * Factory method with string.
   * @see #make(int)
   */
  public static BCcnAlarmStatusEnum make(String tag)
  {
    // Looks up by tag text, so make("LoAlarm") returns LoAlarm with ordinal 3.
    return (BCcnAlarmStatusEnum)Normal.getRange().get(tag);
  }

  private BCcnAlarmStatusEnum(int ordinal)
  {
    super(ordinal);
  }

  public static final BCcnAlarmStatusEnum DEFAULT = Normal;

  /**
   * Get the type for this enum class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnAlarmStatusEnum.class);
}
