package com.tridium.cloudLink;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.transport.IGetMessageKey;
import com.tridium.cloudLink.transport.IMessage;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The message handlers of one platform on one transport. The connection service finds every
 * concrete factory through the registry and keys it by platform and transport; a channel asks it for
 * the handler of a message interface, made for the channel's config.
 */
@NiagaraType
public abstract class BAbstractCloudLinkHandlerFactory
  extends BObject
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractCloudLinkHandlerFactory.class);

  public abstract String getPlatformType();

  public abstract String getTransportType();

  /**
   * Reads the key that routes an inbound message to its callbacks.
   */
  public abstract IGetMessageKey<? extends IMessage> getMessageKeyHandler();

  /**
   * Reads the correlation id that routes an inbound message to the request waiting for it.
   */
  public abstract IGetMessageKey<? extends IMessage> getMessageCorrelationIdHandler();

  public abstract Consumer<IMessage> getMessageLogger();

  /**
   * Fills messageHandlerTypes: message interface to the class that implements it.
   */
  protected abstract void registerHandlers();

  public String getKey()
  {
    return getKey(getPlatformType(), getTransportType());
  }

  public static String getKey(String platform, String transport)
  {
    return platform + ':' + transport;
  }

  /**
   * A new handler of the message interface for the channel config, made through the handler class's
   * constructor that takes the config.
   */
  public <T> T getMessageHandler(Class<T> handlerInterface, BChannelConfig config)
  {
    Class<?> handlerType;
    synchronized (messageHandlerTypes)
    {
      if (messageHandlerTypes.isEmpty())
      {
        registerHandlers();
      }
      handlerType = messageHandlerTypes.get(handlerInterface);
    }
    if (handlerType == null)
    {
      throw new IllegalStateException(String.format("No %s handler for %s", handlerInterface.getSimpleName(), getKey()));
    }
    try
    {
      return handlerInterface.cast(handlerType.getConstructor(BChannelConfig.class).newInstance(config));
    }
    catch (InvocationTargetException e)
    {
      if (e.getCause() instanceof RuntimeException)
      {
        throw (RuntimeException)e.getCause();
      }
      throw new IllegalStateException("Cannot make " + handlerType.getName(), e.getCause());
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot make " + handlerType.getName(), e);
    }
  }

  @Override
  public String toString()
  {
    return getType() + " " + getKey();
  }

  protected final Map<Class<?>, Class<?>> messageHandlerTypes = new HashMap<>();
}
