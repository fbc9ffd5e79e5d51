/*
 * Defines a frozen Niagara enum of five alarm states: Normal, Unacked_Alarm, Rtn, Acked_Alarm and
 * Alert. The tags get ordinals 0 to 4 from their order in the annotation, and the int constants
 * repeat those numbers. make(int) and make(String) each return the matching shared instance.
 */
package com.tridium.ccn.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration of Alarm states, Normal, Unacked_Alarm, Rtn, Acked_Alarm, Alert
 */
@NiagaraType
@NiagaraEnum(
  range =
  {
		@Range("Normal"),
		@Range("Unacked_Alarm"),
		@Range("Rtn"),
		@Range("Acked_Alarm"),
		@Range("Alert")
    
  }
)

public final class BCcnAlarmStateEnum
  extends BFrozenEnum
{
  public static final int NORMAL = 0;
  public static final int UNACKED_ALARM = 1;
  public static final int RTN = 2;
  public static final int ACKED_ALARM = 3;
  public static final int ALERT = 4;
  
  public static final BCcnAlarmStateEnum Normal = new BCcnAlarmStateEnum(NORMAL);
  public static final BCcnAlarmStateEnum Unacked_Alarm = new BCcnAlarmStateEnum(UNACKED_ALARM);
  public static final BCcnAlarmStateEnum Rtn = new BCcnAlarmStateEnum(RTN);
  public static final BCcnAlarmStateEnum Acked_Alarm = new BCcnAlarmStateEnum(ACKED_ALARM);
  public static final BCcnAlarmStateEnum Alert = new BCcnAlarmStateEnum(ALERT);
 
  /**
   * Factory method with ordinal.
   * @see #make(String)
   */
  public static BCcnAlarmStateEnum make(int ordinal)
  {
    // make(2) returns Rtn; the lookup goes through Normal's range, which holds every tag of this
    // type.
    return (BCcnAlarmStateEnum)Normal.getRange().get(ordinal, false);
  }

  /**
   * Factory method with string.
   * @see #make(int)
   */
  public static BCcnAlarmStateEnum make(String tag)
  {
    return (BCcnAlarmStateEnum)Normal.getRange().get(tag);
  }

  private BCcnAlarmStateEnum(int ordinal)
  {
    super(ordinal);
  }

  // DEFAULT is Normal, ordinal 0. It must follow the instance fields, since Java initializes
  // statics from top to bottom.
  public static final BCcnAlarmStateEnum DEFAULT = Normal;

  /**
   * Get the type for this enum class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnAlarmStateEnum.class);
}
