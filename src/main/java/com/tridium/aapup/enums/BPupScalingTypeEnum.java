/*
 * Defines a frozen enumeration of ten input scaling choices: plain and latched digital, two
 * full-scale voltage ranges, a 4 to 20 mA range, three piecewise curves and two thermistor tables.
 * Ordinals are explicit and span 0 to 11, with 1 and 6 unused. As a result, neither a member's
 * range position nor the member count matches the ordinals. Conversions by number or tag go
 * through the range shared by the constants.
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
      @Range(value = "digital", ordinal = BPupScalingTypeEnum.DIGITAL),
      @Range(value = "fullScale0To10v", ordinal = BPupScalingTypeEnum.FULL_SCALE_0TO_10V),
      @Range(value = "mA4To20", ordinal = BPupScalingTypeEnum.M_A4TO_20),
      @Range(value = "piecewiseCurve1", ordinal = BPupScalingTypeEnum.PIECEWISE_CURVE_1),
      @Range(value = "piecewiseCurve2", ordinal = BPupScalingTypeEnum.PIECEWISE_CURVE_2),
      @Range(value = "type3thermistorTable1", ordinal = BPupScalingTypeEnum.TYPE_3THERMISTOR_TABLE_1),
      @Range(value = "type3thermistorTable2", ordinal = BPupScalingTypeEnum.TYPE_3THERMISTOR_TABLE_2),
      @Range(value = "piecewiseCurve3", ordinal = BPupScalingTypeEnum.PIECEWISE_CURVE_3),
      @Range(value = "digitalLatch", ordinal = BPupScalingTypeEnum.DIGITAL_LATCH),
      @Range(value = "fullScale0To5v", ordinal = BPupScalingTypeEnum.FULL_SCALE_0TO_5V)
    }
  )
public final class BPupScalingTypeEnum
  extends BFrozenEnum
{
  public static final int DIGITAL = 0;
  // No constant has ordinal 1, so make(1) names none of these members; the next gap is at 6.
  public static final int FULL_SCALE_0TO_10V = 2;
  public static final int M_A4TO_20 = 3;
  public static final int PIECEWISE_CURVE_1 = 4;
  public static final int PIECEWISE_CURVE_2 = 5;
  public static final int TYPE_3THERMISTOR_TABLE_1 = 7;
  public static final int TYPE_3THERMISTOR_TABLE_2 = 8;
  public static final int PIECEWISE_CURVE_3 = 9;
  public static final int DIGITAL_LATCH = 10;
  // fullScale0To5v has the highest ordinal, 11, while the other voltage range, fullScale0To10v,
  // sits at 2, so related kinds are not grouped by number.
  public static final int FULL_SCALE_0TO_5V = 11;

  public static final BPupScalingTypeEnum digital = new BPupScalingTypeEnum(DIGITAL);
  public static final BPupScalingTypeEnum fullScale0To10v = new BPupScalingTypeEnum(FULL_SCALE_0TO_10V);
  public static final BPupScalingTypeEnum mA4To20 = new BPupScalingTypeEnum(M_A4TO_20);
  public static final BPupScalingTypeEnum piecewiseCurve1 = new BPupScalingTypeEnum(PIECEWISE_CURVE_1);
  public static final BPupScalingTypeEnum piecewiseCurve2 = new BPupScalingTypeEnum(PIECEWISE_CURVE_2);
  public static final BPupScalingTypeEnum type3thermistorTable1 = new BPupScalingTypeEnum(TYPE_3THERMISTOR_TABLE_1);
  public static final BPupScalingTypeEnum type3thermistorTable2 = new BPupScalingTypeEnum(TYPE_3THERMISTOR_TABLE_2);
  public static final BPupScalingTypeEnum piecewiseCurve3 = new BPupScalingTypeEnum(PIECEWISE_CURVE_3);
  public static final BPupScalingTypeEnum digitalLatch = new BPupScalingTypeEnum(DIGITAL_LATCH);
  public static final BPupScalingTypeEnum fullScale0To5v = new BPupScalingTypeEnum(FULL_SCALE_0TO_5V);
  
  public static BPupScalingTypeEnum make(int ordinal)
  {
    // Resolves by explicit ordinal: make(7) returns type3thermistorTable1, the sixth range entry,
    // and make(10) returns digitalLatch.
    return (BPupScalingTypeEnum)digital.getRange().get(ordinal, false);
  }
  
  public static BPupScalingTypeEnum make(String tag)
  {
    // Tags are the range strings, such as "mA4To20", not the int constant names like M_A4TO_20.
    return (BPupScalingTypeEnum)digital.getRange().get(tag);
  }
  
  private BPupScalingTypeEnum(int ordinal) { super(ordinal); }
  
  public Type getType() { return TYPE; }
  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
// @formatter:off

public static final Type TYPE = Sys.loadType(BPupScalingTypeEnum.class);

// The default is digital, ordinal 0.
public static final BPupScalingTypeEnum DEFAULT = digital;
// @formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
