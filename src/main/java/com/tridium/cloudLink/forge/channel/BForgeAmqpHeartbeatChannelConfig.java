package com.tridium.cloudLink.forge.channel;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The heartbeat channel's config on the Forge platform: AMQP with the RPK authenticator.
 */
@NiagaraType
public class BForgeAmqpHeartbeatChannelConfig
  extends BForgeMonoTransportChannelConfig
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeAmqpHeartbeatChannelConfig.class);

  @Override
  public String toString(Context cx)
  {
    return "Heartbeat Channel Config: AMQP";
  }
}
