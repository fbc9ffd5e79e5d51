/*
 * Defines a frozen enumeration of alarm states, from normal through contact transitions and limit
 * alarms to special conditions. Ordinals are set explicitly and are not contiguous: 4, 7 and 9
 * have no constant, so the ten members are spread over 0 to 12. Conversion between a number or tag
 * and a constant goes through the range shared by all the constants, and normal is the default.
 */
package com.tridium.aapup.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum (
    range = {
      @Range(value = "normal", ordinal = BPupAlarmStatusEnum.NORMAL),
      @Range(value = "contactTransition0To1", ordinal = BPupAlarmStatusEnum.CONTACT_TRANSITION_0TO_1),
      @Range(value = "contactTransition1To0", ordinal = BPupAlarmStatusEnum.CONTACT_TRANSITION_1TO_0),
      @Range(value = "changeofState", ordinal = BPupAlarmStatusEnum.CHANGEOF_STATE),
      @Range(value = "lowLimitAlarm", ordinal = BPupAlarmStatusEnum.LOW_LIMIT_ALARM),
      @Range(value = "highLimitAlarm", ordinal = BPupAlarmStatusEnum.HIGH_LIMIT_ALARM),
      @Range(value = "fireAlarm", ordinal = BPupAlarmStatusEnum.FIRE_ALARM),
      @Range(value = "runtimeAlarm", ordinal = BPupAlarmStatusEnum.RUNTIME_ALARM),
      @Range(value = "supervisoryAlarm", ordinal = BPupAlarmStatusEnum.SUPERVISORY_ALARM),
      @Range(value = "freezeCondition", ordinal = BPupAlarmStatusEnum.FREEZE_CONDITION)
    }
  )
public final class BPupAlarmStatusEnum
  extends BFrozenEnum
{
  // These ordinals are what make(int) resolves and what getOrdinal() returns, so renumbering one
  // changes which constant a stored number maps to.
  public static final int NORMAL = 0;
  public static final int CONTACT_TRANSITION_0TO_1 = 1;
  public static final int CONTACT_TRANSITION_1TO_0 = 2;
  public static final int CHANGEOF_STATE = 3;
  // Because of the gap before this value, make(4) matches none of the declared constants; the same
  // holds for 7 and 9 below.
  public static final int LOW_LIMIT_ALARM = 5;
  public static final int HIGH_LIMIT_ALARM = 6;
  public static final int FIRE_ALARM = 8;
  public static final int RUNTIME_ALARM = 10;
  public static final int SUPERVISORY_ALARM = 11;
  public static final int FREEZE_CONDITION = 12;
  
  public static final BPupAlarmStatusEnum normal = new BPupAlarmStatusEnum(NORMAL);
  public static final BPupAlarmStatusEnum contactTransition0To1 = new BPupAlarmStatusEnum(CONTACT_TRANSITION_0TO_1);
  public static final BPupAlarmStatusEnum contactTransition1To0 = new BPupAlarmStatusEnum(CONTACT_TRANSITION_1TO_0);
  public static final BPupAlarmStatusEnum changeofState = new BPupAlarmStatusEnum(CHANGEOF_STATE);
  public static final BPupAlarmStatusEnum lowLimitAlarm = new BPupAlarmStatusEnum(LOW_LIMIT_ALARM);
  public static final BPupAlarmStatusEnum highLimitAlarm = new BPupAlarmStatusEnum(HIGH_LIMIT_ALARM);
  public static final BPupAlarmStatusEnum fireAlarm = new BPupAlarmStatusEnum(FIRE_ALARM);
  public static final BPupAlarmStatusEnum runtimeAlarm = new BPupAlarmStatusEnum(RUNTIME_ALARM);
  public static final BPupAlarmStatusEnum supervisoryAlarm = new BPupAlarmStatusEnum(SUPERVISORY_ALARM);
  public static final BPupAlarmStatusEnum freezeCondition = new BPupAlarmStatusEnum(FREEZE_CONDITION);
  
  public static BPupAlarmStatusEnum make(int ordinal)
  {
    // Looks up by number in the range shared by every constant. For example, make(5) gives
    // lowLimitAlarm, and make(12) gives freezeCondition rather than the tenth constant by
    // position.
    return (BPupAlarmStatusEnum)normal.getRange().get(ordinal, false);
  }
  
  public static BPupAlarmStatusEnum make(String tag)
  {
    // Tag lookup uses the range strings, so the tag for changeofState is "changeofState" with a
    // lower-case o, exactly as in the range entry.
    return (BPupAlarmStatusEnum)normal.getRange().get(tag);
  }
  
  private BPupAlarmStatusEnum(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
// @formatter:off
  public static final Type TYPE = Sys.loadType(BPupAlarmStatusEnum.class);

public static final BPupAlarmStatusEnum DEFAULT = normal;
  // @formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
