/*
 * Defines a frozen enumeration of eleven program states, with contiguous ordinals 0 to 10 and
 * stopped as the default. The members mix settled states such as running or aborted with request
 * states such as unloadRequest and reloadRequest, all in one range. Number and tag lookups go
 * through the range shared by the constants. The private constructor keeps these eleven as the
 * only instances.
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
      @Range(value = "stopped", ordinal = BPupProgramStatusEnum.STOPPED),
      @Range(value = "running", ordinal = BPupProgramStatusEnum.RUNNING),
      @Range(value = "unloaded", ordinal = BPupProgramStatusEnum.UNLOADED),
      @Range(value = "aborted", ordinal = BPupProgramStatusEnum.ABORTED),
      @Range(value = "waitingForTimer", ordinal = BPupProgramStatusEnum.WAITING_FOR_TIMER),
      @Range(value = "restart", ordinal = BPupProgramStatusEnum.RESTART),
      @Range(value = "load", ordinal = BPupProgramStatusEnum.LOAD),
      @Range(value = "unloadRequest", ordinal = BPupProgramStatusEnum.UNLOAD_REQUEST),
      @Range(value = "abortRequest", ordinal = BPupProgramStatusEnum.ABORT_REQUEST),
      @Range(value = "waitingForFetch", ordinal = BPupProgramStatusEnum.WAITING_FOR_FETCH),
      @Range(value = "reloadRequest", ordinal = BPupProgramStatusEnum.RELOAD_REQUEST)
    }
  )
public final class BPupProgramStatusEnum
  extends BFrozenEnum
{
  // Ordinals are given explicitly both in the range and here, and each range entry must name the
  // matching constant so that make(int) and the tags line up.
  public static final int STOPPED = 0;
  public static final int RUNNING = 1;
  public static final int UNLOADED = 2;
  public static final int ABORTED = 3;
  public static final int WAITING_FOR_TIMER = 4;
  public static final int RESTART = 5;
  public static final int LOAD = 6;
  public static final int UNLOAD_REQUEST = 7;
  // Request states sit at 7, 8 and 10, with waitingForFetch at 9 between them, so a test on an
  // ordinal range alone cannot pick out the request states.
  public static final int ABORT_REQUEST = 8;
  public static final int WAITING_FOR_FETCH = 9;
  public static final int RELOAD_REQUEST = 10;
  
  public static final BPupProgramStatusEnum stopped = new BPupProgramStatusEnum(STOPPED);
  public static final BPupProgramStatusEnum running = new BPupProgramStatusEnum(RUNNING);
  public static final BPupProgramStatusEnum unloaded = new BPupProgramStatusEnum(UNLOADED);
  public static final BPupProgramStatusEnum aborted = new BPupProgramStatusEnum(ABORTED);
  public static final BPupProgramStatusEnum waitingForTimer = new BPupProgramStatusEnum(WAITING_FOR_TIMER);
  public static final BPupProgramStatusEnum restart = new BPupProgramStatusEnum(RESTART);
  public static final BPupProgramStatusEnum load = new BPupProgramStatusEnum(LOAD);
  public static final BPupProgramStatusEnum unloadRequest = new BPupProgramStatusEnum(UNLOAD_REQUEST);
  public static final BPupProgramStatusEnum abortRequest= new BPupProgramStatusEnum(ABORT_REQUEST);
  public static final BPupProgramStatusEnum waitingForFetch = new BPupProgramStatusEnum(WAITING_FOR_FETCH);
  public static final BPupProgramStatusEnum reloadRequest = new BPupProgramStatusEnum(RELOAD_REQUEST);
  
  public static BPupProgramStatusEnum make(int ordinal)
  {
    // make(10) returns reloadRequest; make(0) returns stopped, which is also DEFAULT.
    return (BPupProgramStatusEnum)stopped.getRange().get(ordinal, false);
  }
  
  public static BPupProgramStatusEnum make(String tag)
  {
    // Tags are the range strings, so "waitingForTimer" resolves to ordinal 4 and "waitingForFetch"
    // to 9.
    return (BPupProgramStatusEnum)stopped.getRange().get(tag);
  }
  
  private BPupProgramStatusEnum(int ordinal) { super(ordinal); }
  
  public Type getType() { return TYPE; }
  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
// @formatter:off

public static final Type TYPE = Sys.loadType(BPupProgramStatusEnum.class);

// The default is stopped, ordinal 0.
public static final BPupProgramStatusEnum DEFAULT = stopped;
// @formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
