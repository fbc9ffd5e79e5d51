package com.tridium.cloudLink;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The config factory of a platform that no factory serves: it has no channel configs.
 */
@NiagaraType
public final class BNullChannelConfigFactory
  extends BAbstractChannelConfigFactory
{
  public static final BNullChannelConfigFactory INSTANCE = new BNullChannelConfigFactory();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullChannelConfigFactory.class);

  private BNullChannelConfigFactory()
  {
  }

  @Override
  public String getPlatformType()
  {
    return CloudLinkConstants.CLOUD_LINK_CHANNEL_NULL;
  }

  @Override
  protected void registerConfigs()
  {
  }
}
