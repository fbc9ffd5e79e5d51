package com.tridium.cloudLink.forge.channel;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The point channel's config on the Forge platform: AMQP with the RPK authenticator.
 */
@NiagaraType
public class BForgeAmqpPointChannelConfig
  extends BForgeMonoTransportChannelConfig
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeAmqpPointChannelConfig.class);

  @Override
  public String toString(Context cx)
  {
    return "Point Channel Config: AMQP";
  }
}
