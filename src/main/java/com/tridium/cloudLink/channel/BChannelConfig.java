package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Cloud Link Channel Config
 *
 */
@NiagaraType
public abstract class BChannelConfig extends BComponent
{
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BChannelConfig.class);

/**
 * Constructor
 */
protected BChannelConfig()
{
}

/**
 * Only a client channel is a legal parent
 */
@Override
public boolean isParentLegal(BComponent parent)
{
  // A config may sit only directly under a client channel.
  return parent instanceof BAbstractClientChannel;
}



///////////////////////////////////////////////////////////////////
// Public Methods
///////////////////////////////////////////////////////////////////

/**
 * Implementations should validate their current configuration state.
 * Any issues should be described in the provided StringBuilder object.
 */
public abstract void validateConfiguration(String operationId, StringBuilder errors);

/**
 * Return the correct handler factory type
 */
public abstract String getPlatformType();
/**
 * Transport, authenticator, size limit and queue are all resolved per operation id, so each
 * operation can be configured separately.
 */
public abstract BAbstractTransport getTransport(String operationId);

public abstract BAbstractClientAuthenticator getAuthenticator(String operationId);

public abstract int getMaxMessageSize(String operationId);

/**
 * Messages are queued per operation id. The queue checks below take the same id.
 */
public abstract void enqueueMessage(String operationg, MessageWrapper<IMessage> paylaod);

public abstract boolean isQueueFull(String operationg);

public abstract boolean isQueueEmpty(String operationg);

/**
 * Get the Channel for the Config
 */
public Optional<BAbstractClientChannel> getChannel()
{
  // Walks all ancestors, nearest first. The result is empty when the config is unparented or has
  // no client channel above it.
  for (BComplex parent = getParent(); parent != null; parent = parent.getParent())
  {
    if (parent instanceof BAbstractClientChannel)
    {
      return Optional.of((BAbstractClientChannel) parent);
    }
  }

  return Optional.empty();
}

/**
 * The connection service above this config's channel.
 */
protected Optional<BCloudConnectionService> getConnectionService()
{
  return getChannel().flatMap(BAbstractClientChannel::getConnectionService);
}
}
