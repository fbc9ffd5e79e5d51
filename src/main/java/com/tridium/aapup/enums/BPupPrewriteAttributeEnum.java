/*
 * Defines a frozen enumeration that chooses which attribute, if any, is written before a value:
 * none, oi or am, with ordinals 0 to 2. Besides the usual lookups, its helpers turn the chosen
 * member into an attribute name, the numbers that make a point writable or unwritable, and an
 * override test. Each helper gives a neutral result for none.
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
      @Range(value = "none", ordinal = BPupPrewriteAttributeEnum.NONE),
      @Range(value = "oi", ordinal = BPupPrewriteAttributeEnum.OI),
      @Range(value = "am", ordinal = BPupPrewriteAttributeEnum.AM)
    }
  )
public final class BPupPrewriteAttributeEnum
  extends BFrozenEnum
{
  public static final int NONE = 0;
  public static final int OI = 1;
  public static final int AM = 2;
  
  public static final BPupPrewriteAttributeEnum none = new BPupPrewriteAttributeEnum(NONE);
  public static final BPupPrewriteAttributeEnum oi = new BPupPrewriteAttributeEnum(OI);
  public static final BPupPrewriteAttributeEnum am = new BPupPrewriteAttributeEnum(AM);
  
  public static BPupPrewriteAttributeEnum make(int ordinal)
  {
    return (BPupPrewriteAttributeEnum)none.getRange().get(ordinal, false);
  }
  
  public static BPupPrewriteAttributeEnum make(String tag)
  {
    return (BPupPrewriteAttributeEnum)none.getRange().get(tag);
  }
  
  private BPupPrewriteAttributeEnum(int ordinal) { super(ordinal); }
  
  public Type getType() { return TYPE; }
  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
// @formatter:off

public static final Type TYPE = Sys.loadType(BPupPrewriteAttributeEnum.class);

public static final BPupPrewriteAttributeEnum DEFAULT = none;
// @formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  /////////////////////////////////////////////////////////////////
  //	Getters and Helper Methods
  /////////////////////////////////////////////////////////////////
  
  public boolean prewriteRequired()
  {
    // True for oi and am. Check this before using the helpers below, since none yields an empty
    // name and 0 for both values.
    return getOrdinal() != NONE;
  }
  
  public String getAttribute()
  {
    if (getOrdinal() == OI)
      return "OI";
    else if (getOrdinal() == AM)
      return "AM";
    else
      return "";
  }
  
  public double getMakeWritableValue()
  {
    // oi and am are inverse here: oi makes a point writable with 1, am with 0.
    if (getOrdinal() == OI)
      return 1;
    else if (getOrdinal() == AM)
      return 0;
    else
      return 0;
  }
  
  public double getMakeUnwritableValue()
  {
    // oi returns 0 and am returns 1, so each pair of write values differs only for those two
    // members.
    if (getOrdinal() == OI)
      return 0;
    else if (getOrdinal() == AM)
      return 1;
    else
      return 0;
  }
  
  public boolean isOverridden(boolean amoi)
  {
    // oi passes amoi through and am inverts it, so am with amoi false gives true. none always
    // gives false.
    if (getOrdinal() == OI)
      return amoi;
    else if (getOrdinal() == AM)
      return !amoi;
    else
      return false;
  }
}
