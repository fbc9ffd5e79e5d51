package com.tridium.cloudLink;

import com.tridium.cloudLink.channel.BChannelConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The channel configs of one platform. The connection service finds every concrete factory through
 * the registry and looks it up by platform, so the key is the platform type.
 */
@NiagaraType
public abstract class BAbstractChannelConfigFactory
  extends BObject
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractChannelConfigFactory.class);

  public abstract String getPlatformType();

  /**
   * Fills configTypes: channel type to the config class of the platform.
   */
  protected abstract void registerConfigs();

  public String getKey()
  {
    return getPlatformType();
  }

  /**
   * A new config of the platform for the channel type; empty when the platform has none.
   */
  public Optional<BChannelConfig> makeChannelConfig(String channelType)
  {
    Class<? extends BChannelConfig> configType;
    synchronized (configTypes)
    {
      if (configTypes.isEmpty())
      {
        registerConfigs();
      }
      configType = configTypes.get(channelType);
    }
    if (configType == null)
    {
      return Optional.empty();
    }
    return Optional.of((BChannelConfig)Sys.loadType(configType).getInstance());
  }

  @Override
  public String toString()
  {
    return getType() + " " + getKey();
  }

  protected final Map<String, Class<? extends BChannelConfig>> configTypes = new HashMap<>();
}
