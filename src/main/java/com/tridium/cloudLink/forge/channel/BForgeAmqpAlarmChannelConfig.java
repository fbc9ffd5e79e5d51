package com.tridium.cloudLink.forge.channel;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The alarm channel's config on the Forge platform: AMQP with the RPK authenticator.
 */
@NiagaraType
public class BForgeAmqpAlarmChannelConfig
  extends BForgeMonoTransportChannelConfig
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeAmqpAlarmChannelConfig.class);

  @Override
  public String toString(Context cx)
  {
    return "Alarm Channel Config: AMQP";
  }
}
