package com.tridium.cloudLink.forge.channel;

import com.tridium.cloudLink.channel.BMessageChannelConfig;
import com.tridium.cloudLink.forge.ForgeConstants;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The messaging channel's config on the cloud platform: ad-hoc messages (the authenticators'
 * requests) go over the transport whose type they name.
 */
@NiagaraType
public class BForgeMessageChannelConfig
  extends BMessageChannelConfig
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeMessageChannelConfig.class);

  @Override
  public String getPlatformType()
  {
    return ForgeConstants.CLOUD_LINK_FORGE_PLATFORM;
  }
}
