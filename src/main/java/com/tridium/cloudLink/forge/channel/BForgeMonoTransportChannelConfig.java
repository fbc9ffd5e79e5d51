package com.tridium.cloudLink.forge.channel;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.forge.ForgeConstants;
import com.tridium.cloudLink.forge.auth.BAbstractForgeAuthenticator;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;


import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A Forge channel config whose operations all go over one transport: transportInformation names
 * the transport type, the authenticator, the message size and the queue of every operation. By
 * default that is AMQP with the RPK authenticator.
 */
@NiagaraType
@NiagaraProperty(name = "transportInformation", type = "BTransportConfig", defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_AMQP, AUTH_PLATFORM_TYPE_RPK)", flags = Flags.READONLY)
public abstract class BForgeMonoTransportChannelConfig
  extends BChannelConfig
  implements IForgeChannelConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Slot for the {@code transportInformation} property.
   * Transport configuration information of every operation.
   */
  public static final Property transportInformation = newProperty(Flags.READONLY, new BTransportConfig(CLOUD_LINK_TRANSPORT_AMQP, AUTH_PLATFORM_TYPE_RPK), null);

  public BTransportConfig getTransportInformation() { return (BTransportConfig)get(transportInformation); }
  public void setTransportInformation(BTransportConfig v) { set(transportInformation, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeMonoTransportChannelConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public String getPlatformType()
  {
    return ForgeConstants.CLOUD_LINK_FORGE_PLATFORM;
  }

  @Override
  public BAbstractTransport getTransport(String operationId)
  {
    return getConnectionService()
      .map(ccs -> ccs.getTransport(getPlatformType(), getTransportInformation().getTransportType()))
      .orElse(null);
  }

  @Override
  public BAbstractClientAuthenticator getAuthenticator(String operationId)
  {
    return getConnectionService()
      .map(ccs -> ccs.getAuthenticator(getTransportInformation().getAuthenticatorId()))
      .orElse(null);
  }

  @Override
  public int getMaxMessageSize(String operationId)
  {
    return getTransportInformation().getMaxMessageSize();
  }

  @Override
  public void enqueueMessage(String operationId, MessageWrapper<IMessage> wrapper)
  {
    getTransportInformation().getQueue().enqueueMessage(wrapper);
  }

  @Override
  public boolean isQueueFull(String operationId)
  {
    return getTransportInformation().getQueue().isFull();
  }

  @Override
  public boolean isQueueEmpty(String operationId)
  {
    return getTransportInformation().getQueue().isEmpty();
  }

  /**
   * Reports a transport or authenticator the service does not hold, and an authenticator that is
   * not the platform's.
   */
  @Override
  public void validateConfiguration(String prefix, StringBuilder errors)
  {
    BTransportConfig config = getTransportInformation();
    if (getTransport(null) == null)
    {
      errors.append("No ").append(config.getTransportType()).append(" transport").append(';');
    }
    BAbstractClientAuthenticator authenticator = getAuthenticator(null);
    if (authenticator == null)
    {
      errors.append("No authenticator ").append(config.getAuthenticatorId()).append(';');
    }
    else if (!(authenticator instanceof BAbstractForgeAuthenticator))
    {
      errors.append(ForgeConstants.INVALID_AUTH_TYPE).append(';');
    }
  }

  @Override
  public String getSystemGuid()
  {
    return getAuthenticator(null).as(BAbstractForgeAuthenticator.class).getSystemGuid();
  }
}
