/*
 * Defines a frozen enumeration of the seven weekdays, with ordinals 0 to 6 starting at Monday and
 * Monday as the default. Number and tag lookups go through the range shared by the constants.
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
      @Range(value = "monday", ordinal = BPupWeekdayEnum.MONDAY),
      @Range(value = "tuesday", ordinal = BPupWeekdayEnum.TUESDAY),
      @Range(value = "wednesday", ordinal = BPupWeekdayEnum.WEDNESDAY),
      @Range(value = "thursday", ordinal = BPupWeekdayEnum.THURSDAY),
      @Range(value = "friday", ordinal = BPupWeekdayEnum.FRIDAY),
      @Range(value = "saturday", ordinal = BPupWeekdayEnum.SATURDAY),
      @Range(value = "sunday", ordinal = BPupWeekdayEnum.SUNDAY)
    }
  )
public final class BPupWeekdayEnum
  extends BFrozenEnum
{
  // Numbering runs from Monday 0 to Sunday 6. This differs from java.time.DayOfWeek values (Monday
  // 1 to Sunday 7) and from java.util.Calendar constants (Sunday 1 to Saturday 7), so a day from
  // either must be converted before calling make(int).
  public static final int MONDAY = 0;
  public static final int TUESDAY = 1;
  public static final int WEDNESDAY = 2;
  public static final int THURSDAY = 3;
  public static final int FRIDAY = 4;
  public static final int SATURDAY = 5;
  public static final int SUNDAY = 6;
  
  public static final BPupWeekdayEnum monday = new BPupWeekdayEnum(MONDAY);
  public static final BPupWeekdayEnum tuesday = new BPupWeekdayEnum(TUESDAY);
  public static final BPupWeekdayEnum wednesday = new BPupWeekdayEnum(WEDNESDAY);
  public static final BPupWeekdayEnum thursday = new BPupWeekdayEnum(THURSDAY);
  public static final BPupWeekdayEnum friday = new BPupWeekdayEnum(FRIDAY);
  public static final BPupWeekdayEnum saturday = new BPupWeekdayEnum(SATURDAY);
  public static final BPupWeekdayEnum sunday = new BPupWeekdayEnum(SUNDAY);
  
  public static BPupWeekdayEnum make(int ordinal)
  {
    // make(6) returns sunday; DayOfWeek.SUNDAY.getValue() is 7, so subtract one first.
    return (BPupWeekdayEnum)monday.getRange().get(ordinal, false);
  }
  
  public static BPupWeekdayEnum make(String tag)
  {
    // Tags are the lower-case day names from the range, for example "friday".
    return (BPupWeekdayEnum)monday.getRange().get(tag);
  }
  
  private BPupWeekdayEnum(int ordinal) { super(ordinal); }
  
  public Type getType() { return TYPE; }
  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
// @formatter:off

public static final Type TYPE = Sys.loadType(BPupWeekdayEnum.class);

// The default is monday, ordinal 0.
public static final BPupWeekdayEnum DEFAULT = monday;
// @formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
