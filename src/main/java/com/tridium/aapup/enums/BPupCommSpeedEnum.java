/*
 * Defines a frozen enumeration of serial line speeds. Each constant carries an explicit ordinal
 * that is neither its position in the range nor ordered by speed. The four slower rates take 0 to
 * 3, then 38400 is 6, 19200 is 7, 115k is 8 and 57k is 9, with 4 and 5 unused. Number and tag
 * lookups go through the range shared by all the constants.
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
      @Range(value = "baud9600", ordinal = BPupCommSpeedEnum.BAUD_9600),
      @Range(value = "baud4800", ordinal = BPupCommSpeedEnum.BAUD_4800),
      @Range(value = "baud2400", ordinal = BPupCommSpeedEnum.BAUD_2400),
      @Range(value = "baud1200", ordinal = BPupCommSpeedEnum.BAUD_1200),
      @Range(value = "baud38400", ordinal = BPupCommSpeedEnum.BAUD_38400),
      @Range(value = "baud19200", ordinal = BPupCommSpeedEnum.BAUD_19200),
      @Range(value = "baud115k", ordinal = BPupCommSpeedEnum.BAUD_115K),
      @Range(value = "baud57k", ordinal = BPupCommSpeedEnum.BAUD_57K)
    }
  )
public final class BPupCommSpeedEnum
  extends BFrozenEnum
{
  public static final int BAUD_9600 = 0;
  public static final int BAUD_4800 = 1;
  public static final int BAUD_2400 = 2;
  public static final int BAUD_1200 = 3;
  // Ordinals 4 and 5 are skipped, so make(4) and make(5) match no declared speed.
  public static final int BAUD_38400 = 6;
  public static final int BAUD_19200 = 7;
  // Here 115k sorts below 57k (8 against 9), so comparing ordinals does not compare speeds.
  public static final int BAUD_115K = 8;
  public static final int BAUD_57K = 9;
  
  public static final BPupCommSpeedEnum baud9600 = new BPupCommSpeedEnum(BAUD_9600);
  public static final BPupCommSpeedEnum baud4800 = new BPupCommSpeedEnum(BAUD_4800);
  public static final BPupCommSpeedEnum baud2400 = new BPupCommSpeedEnum(BAUD_2400);
  public static final BPupCommSpeedEnum baud1200 = new BPupCommSpeedEnum(BAUD_1200);
  public static final BPupCommSpeedEnum baud38400 = new BPupCommSpeedEnum(BAUD_38400);
  public static final BPupCommSpeedEnum baud19200 = new BPupCommSpeedEnum(BAUD_19200);
  public static final BPupCommSpeedEnum baud115k = new BPupCommSpeedEnum(BAUD_115K);
  public static final BPupCommSpeedEnum baud57k = new BPupCommSpeedEnum(BAUD_57K);

  public static BPupCommSpeedEnum make(int ordinal)
  {
    // Resolves by explicit ordinal, not by range position: make(6) returns baud38400 even though
    // it is the fifth entry in the range.
    return (BPupCommSpeedEnum)baud9600.getRange().get(ordinal, false);
  }
  
  public static BPupCommSpeedEnum make(String tag)
  {
    return (BPupCommSpeedEnum)baud9600.getRange().get(tag);
  }
  
  private BPupCommSpeedEnum(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
// @formatter:off

public static final Type TYPE = Sys.loadType(BPupCommSpeedEnum.class);

// The default is the constant with ordinal 0, 9600 baud.
public static final BPupCommSpeedEnum DEFAULT = baud9600;
  // @formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
