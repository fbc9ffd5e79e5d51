/*
 * Defines a frozen enumeration of five peer roles. The range entries give no ordinal, so each
 * takes its position, 0 to 4. The int constants must stay in the same order as the entries for
 * make(int) to return the intended member. The default is irresponsiblePeer, ordinal 0.
 */
package com.tridium.aapup.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * PUP Peer Type Enumeration Class
 * 
 */

@NiagaraType
@NiagaraEnum (
    range = {
      @Range(value = "irresponsiblePeer"),
      @Range(value = "fullAdminRoundRobin"),
      @Range(value = "fullAdminPrioritized"),
      @Range(value = "slave"),
      @Range(value = "unknown")  
    }
  )
public final class BPupPeerTypeEnum
  extends BFrozenEnum
{
  public static final int IRRESPONSIBLE_PEER = 0;
  public static final int FULL_ADMIN_ROUND_ROBIN = 1;
  public static final int FULL_ADMIN_PRIORITIZED = 2;
  public static final int SLAVE = 3;
  // unknown is the last entry, at ordinal 4. Adding a role after it keeps the existing numbers,
  // while inserting one earlier shifts every later ordinal.
  public static final int UNKNOWN = 4;
  
  public static final BPupPeerTypeEnum irresponsiblePeer = new BPupPeerTypeEnum(IRRESPONSIBLE_PEER);
  public static final BPupPeerTypeEnum fullAdminRoundRobin = new BPupPeerTypeEnum(FULL_ADMIN_ROUND_ROBIN);
  public static final BPupPeerTypeEnum fullAdminPrioritized = new BPupPeerTypeEnum(FULL_ADMIN_PRIORITIZED);
  public static final BPupPeerTypeEnum slave = new BPupPeerTypeEnum(SLAVE);
  public static final BPupPeerTypeEnum unknown = new BPupPeerTypeEnum(UNKNOWN);
  
  public static BPupPeerTypeEnum make(int ordinal)
  {
    // make(3) returns slave; the lookup uses the range shared by all five constants.
    return (BPupPeerTypeEnum)irresponsiblePeer.getRange().get(ordinal, false);
  }
  
  public static BPupPeerTypeEnum make(String tag)
  {
    // The tag must match the range string, for example "fullAdminRoundRobin".
    return (BPupPeerTypeEnum)irresponsiblePeer.getRange().get(tag);
  }
  
  private BPupPeerTypeEnum(int ordinal) { super(ordinal); }

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
// @formatter:off
public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPupPeerTypeEnum.class);

public static final BPupPeerTypeEnum DEFAULT = irresponsiblePeer;
// @formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
