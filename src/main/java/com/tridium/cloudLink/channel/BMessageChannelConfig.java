package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;


import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The messaging channel's config. Ad-hoc messages name the transport type they go over, so the
 * operation id here is the transport type: the config holds one transport config per transport of
 * the service, named after its type.
 */
@NiagaraType
public abstract class BMessageChannelConfig
  extends BChannelConfig
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMessageChannelConfig.class);

  /**
   * Adds a transport config for each transport type of the service that has none yet, with the
   * authenticator of a connected transport.
   */
  public void configureTransports()
  {
    getConnectionService().ifPresent(ccs ->
    {
      for (BAbstractTransport transport : ccs.getTransports().getTransports())
      {
        String type = transport.getTransportType();
        if (getTransportConfig(type) == null)
        {
          String authenticatorId = transport instanceof BAbstractConnectedTransport
            ? ((BAbstractConnectedTransport)transport).getAuthenticatorId() : "";
          add(type, new BTransportConfig(type, authenticatorId));
        }
      }
    });
  }

  @Override
  public void started()
    throws Exception
  {
    super.started();
    configureTransports();
  }

  /**
   * The transport config of the transport type, or null.
   */
  protected BTransportConfig getTransportConfig(String transportType)
  {
    for (BTransportConfig config : getChildren(BTransportConfig.class))
    {
      if (config.getTransportType().equals(transportType))
      {
        return config;
      }
    }
    return null;
  }

  @Override
  public BAbstractTransport getTransport(String transportType)
  {
    return getConnectionService().map(ccs -> ccs.getTransport(getPlatformType(), transportType)).orElse(null);
  }

  @Override
  public BAbstractClientAuthenticator getAuthenticator(String transportType)
  {
    BTransportConfig config = getTransportConfig(transportType);
    return config == null ? null : getConnectionService().map(ccs -> ccs.getAuthenticator(config.getAuthenticatorId())).orElse(null);
  }

  @Override
  public int getMaxMessageSize(String transportType)
  {
    return getTransportConfig(transportType).getMaxMessageSize();
  }

  /**
   * Queues the message for the transport type; with no transport config of that type it fails.
   */
  @Override
  public void enqueueMessage(String transportType, MessageWrapper<IMessage> wrapper)
  {
    BTransportConfig config = getTransportConfig(transportType);
    if (config == null)
    {
      wrapper.getMessageFuture().completeExceptionally(
        new IllegalStateException("No " + transportType + " transport configured for messaging"));
      return;
    }
    config.getQueue().enqueueMessage(wrapper);
  }

  @Override
  public boolean isQueueFull(String transportType)
  {
    return getTransportConfig(transportType).getQueue().isFull();
  }

  @Override
  public boolean isQueueEmpty(String transportType)
  {
    return getTransportConfig(transportType).getQueue().isEmpty();
  }

  /**
   * Reports each transport config whose transport the service does not hold.
   */
  @Override
  public void validateConfiguration(String prefix, StringBuilder errors)
  {
    for (BTransportConfig config : getChildren(BTransportConfig.class))
    {
      if (getTransport(config.getTransportType()) == null)
      {
        errors.append("No ").append(config.getTransportType()).append(" transport").append(';');
      }
    }
  }
}
