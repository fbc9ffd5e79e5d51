package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.util.HashMap;
import java.util.Map;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A channel config whose operations go over several transports: registerOps maps each operation
 * id to one of the config's transport configs, which names the transport, the authenticator, the
 * message size and the queue of that operation.
 */
@NiagaraType
public abstract class BMultiTransportChannelConfig
  extends BChannelConfig
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMultiTransportChannelConfig.class);

  /**
   * Fills operationMap.
   */
  protected abstract void registerOps();

  @Override
  public void descendantsStarted()
    throws Exception
  {
    super.descendantsStarted();
    registerOps();
  }

  /**
   * The transport config of the operation, or null for an operation the config does not send.
   */
  protected BTransportConfig getTransportConfig(String operationId)
  {
    if (operationMap.isEmpty())
    {
      registerOps();
    }
    return operationMap.get(operationId);
  }

  @Override
  public BAbstractTransport getTransport(String operationId)
  {
    BTransportConfig config = getTransportConfig(operationId);
    return config == null ? null : getConnectionService()
      .map(ccs -> ccs.getTransport(getPlatformType(), config.getTransportType()))
      .orElse(null);
  }

  @Override
  public BAbstractClientAuthenticator getAuthenticator(String operationId)
  {
    return getAuthenticator(getTransportConfig(operationId));
  }

  public BAbstractClientAuthenticator getAuthenticator(BTransportConfig config)
  {
    return config == null ? null : getConnectionService()
      .map(ccs -> ccs.getAuthenticator(config.getAuthenticatorId()))
      .orElse(null);
  }

  @Override
  public int getMaxMessageSize(String operationId)
  {
    return getTransportConfig(operationId).getMaxMessageSize();
  }

  /**
   * Queues the message for the operation's transport; a message of an operation the config does
   * not send fails.
   */
  @Override
  public void enqueueMessage(String operationId, MessageWrapper<IMessage> wrapper)
  {
    BTransportConfig config = getTransportConfig(operationId);
    if (config == null)
    {
      wrapper.getMessageFuture().completeExceptionally(
        new IllegalStateException("No transport configured for operation " + operationId));
      return;
    }
    config.getQueue().enqueueMessage(wrapper);
  }

  @Override
  public boolean isQueueFull(String operationId)
  {
    return getTransportConfig(operationId).getQueue().isFull();
  }

  @Override
  public boolean isQueueEmpty(String operationId)
  {
    return getTransportConfig(operationId).getQueue().isEmpty();
  }

  /**
   * The properties a message of the operation is sent with: those its authenticator gives for its
   * transport.
   */
  public Map<String, Object> getRequestProps(String operationId)
  {
    Map<String, Object> props = new HashMap<>();
    getAuthenticator(operationId).addMessageHandlerProperties(getTransport(operationId), null, props);
    return props;
  }

  /**
   * Reports each operation whose transport or authenticator the service does not hold.
   */
  @Override
  public void validateConfiguration(String prefix, StringBuilder errors)
  {
    if (operationMap.isEmpty())
    {
      registerOps();
    }
    for (Map.Entry<String, BTransportConfig> op : operationMap.entrySet())
    {
      if (getTransport(op.getKey()) == null)
      {
        errors.append("No ").append(op.getValue().getTransportType()).append(" transport for ").append(op.getKey()).append(';');
      }
      if (getAuthenticator(op.getValue()) == null)
      {
        errors.append("No authenticator ").append(op.getValue().getAuthenticatorId()).append(" for ").append(op.getKey()).append(';');
      }
    }
  }

  /**
   * Operation id to the transport config that sends it.
   */
  protected final Map<String, BTransportConfig> operationMap = new HashMap<>();
}
