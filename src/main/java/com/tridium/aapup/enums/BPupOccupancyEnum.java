/*
 * Defines a frozen enumeration of four occupancy modes with contiguous explicit ordinals 0 to 3,
 * and unoccupied as the default. The private constructor means these four constants are the only
 * instances. make, by number or by tag, returns one of them from the range they all share.
 */
package com.tridium.aapup.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * PUP Occupancy Enumeration Class
 * 
 */

@NiagaraType
@NiagaraEnum (
    range = {
      @Range(value = "unoccupied", ordinal = BPupOccupancyEnum.UNOCCUPIED),
      @Range(value = "warmUp", ordinal = BPupOccupancyEnum.WARM_UP),
      @Range(value = "occupied", ordinal = BPupOccupancyEnum.OCCUPIED),
      @Range(value = "nightSetback", ordinal = BPupOccupancyEnum.NIGHT_SETBACK)
    }
  )
public final class BPupOccupancyEnum
  extends BFrozenEnum
{
  public static final int UNOCCUPIED = 0;
  public static final int WARM_UP = 1;
  public static final int OCCUPIED = 2;
  public static final int NIGHT_SETBACK = 3;
  
  public static final BPupOccupancyEnum unoccupied = new BPupOccupancyEnum(UNOCCUPIED);
  public static final BPupOccupancyEnum warmUp = new BPupOccupancyEnum(WARM_UP);
  public static final BPupOccupancyEnum occupied = new BPupOccupancyEnum(OCCUPIED);
  public static final BPupOccupancyEnum nightSetback = new BPupOccupancyEnum(NIGHT_SETBACK);
  
  public static BPupOccupancyEnum make(int ordinal)
  {
    // make(2) returns occupied. The range belongs to the class, so it does not matter which
    // constant calls getRange.
    return (BPupOccupancyEnum)unoccupied.getRange().get(ordinal, false);
  }
  
  public static BPupOccupancyEnum make(String tag)
  {
    return (BPupOccupancyEnum)unoccupied.getRange().get(tag);
  }
  
  private BPupOccupancyEnum(int ordinal) { super(ordinal); }
  

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
// @formatter:off

public Type getType() { return TYPE; }
  // TYPE is registered from this class and returned by getType, which ties each constant to its
  // Niagara type.
  public static final Type TYPE = Sys.loadType(BPupOccupancyEnum.class);

public static final BPupOccupancyEnum DEFAULT = unoccupied;
// @formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
