package com.tridium.cloudLink.forge.channel;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The command channel's config on the Forge platform: AMQP with the RPK authenticator.
 */
@NiagaraType
public class BForgeAmqpCommandChannelConfig
  extends BForgeMonoTransportChannelConfig
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeAmqpCommandChannelConfig.class);

  @Override
  public String toString(Context cx)
  {
    return "Command Channel Config: AMQP";
  }
}
