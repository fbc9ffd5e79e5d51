/*
 * Defines a fixed Niagara enum of five node kinds with sequential ordinals 0 to 4, where
 * uninitialized at 0 is also the default. The kinds are plain choices rather than flag bits, so
 * makeValid cannot mask like the flag enums. Instead it replaces any ordinal above 4 with
 * uninitialized before looking it up through the range of the uninitialized constant.
 */
package com.tridium.lonIp.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum
(
  range =
  {
    @Range("uninitialized"),  //0
    @Range("NonIpToIpRouter"),
    @Range("IpChannelNode"),
    @Range("IpChannelProxy"),
    @Range("IpToIpRouter")
  }
)

public final class BIpLonNodeTypeEnum extends BFrozenEnum{
  public static final int UNINITIALIZED = 0;
  public static final int NON_IP_TO_IP_ROUTER = 1;
  public static final int IP_CHANNEL_NODE = 2;
  public static final int IP_CHANNEL_PROXY = 3;
  public static final int IP_TO_IP_ROUTER = 4;

  public static final BIpLonNodeTypeEnum uninitialized = new BIpLonNodeTypeEnum(UNINITIALIZED);
  public static final BIpLonNodeTypeEnum NonIpToIpRouter= new BIpLonNodeTypeEnum(NON_IP_TO_IP_ROUTER);
  public static final BIpLonNodeTypeEnum IpChannelNode = new BIpLonNodeTypeEnum(IP_CHANNEL_NODE);
  public static final BIpLonNodeTypeEnum IpChannelProxy = new BIpLonNodeTypeEnum(IP_CHANNEL_PROXY);
  public static final BIpLonNodeTypeEnum IpToIpRouter = new BIpLonNodeTypeEnum(IP_TO_IP_ROUTER);

  public static BIpLonNodeTypeEnum make(int ordinal) { return (BIpLonNodeTypeEnum)uninitialized.getRange().get(ordinal, false); }
  public static BIpLonNodeTypeEnum make(String tag) { return (BIpLonNodeTypeEnum)uninitialized.getRange().get(tag); }
  // Private, so only the five constants declared above exist.
  private BIpLonNodeTypeEnum(int ordinal) { super(ordinal); }

  public static final BIpLonNodeTypeEnum DEFAULT = uninitialized;

  /**
   * Ordinals above the valid range map to uninitialized.
   */
  public static BIpLonNodeTypeEnum makeValid(int ordinal)
  {
    // 4 is the highest ordinal, IP_TO_IP_ROUTER; for example 7 returns uninitialized, while 3
    // passes on and gives IpChannelProxy.
    if (ordinal > 4)
      return BIpLonNodeTypeEnum.uninitialized;
    return BIpLonNodeTypeEnum.make(ordinal);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpLonNodeTypeEnum.class);
}
