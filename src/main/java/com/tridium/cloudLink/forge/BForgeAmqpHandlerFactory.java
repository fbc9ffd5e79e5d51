/*
 * Tells the CloudLink messaging layer how AMQP messages on the Forge platform are handled. The
 * message key comes from the Command entry of a message's metadata, and the correlation id comes
 * from the CorrelationId entry, falling back to the AMQP correlation id. The logger writes only
 * those metadata entries. registerHandlers fills the inherited messageHandlerTypes map, pairing
 * each outbound handler interface with its Forge AMQP class. The two header lambdas share the
 * header helper, so every metadata value is read as a string or null.
 */
package com.tridium.cloudLink.forge;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.forge.msg.ForgeAmqpSendBatchAlarmHandler;
import com.tridium.cloudLink.forge.msg.ForgeAmqpSendEventHandler;
import com.tridium.cloudLink.forge.msg.ForgeAmqpSendHeartbeatHandler;
import com.tridium.cloudLink.forge.msg.ForgeAmqpSendHistoriesHandler;
import com.tridium.cloudLink.forge.msg.ForgeAmqpGetLastTimestampsHandler;
import com.tridium.cloudLink.forge.msg.ForgeAmqpSendPointValuesHandler;
import com.tridium.cloudLink.forge.util.Utils;
import com.tridium.cloudLink.msg.ISendBatchAlarmHandler;
import com.tridium.cloudLink.msg.ISendEventHandler;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;
import com.tridium.cloudLink.msg.ISendHistoriesHandler;
import com.tridium.cloudLink.msg.IGetLastTimestampsHandler;
import com.tridium.cloudLink.msg.ISendPointValuesHandler;
import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.transport.IGetMessageKey;
import com.tridium.cloudLink.transport.IMessage;

import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Produces handlers for AMQP CloudLink messaging on the Forge platform. Inbound messages are keyed
 * by their Command header and answer the request whose CorrelationId they carry.
 */
@NiagaraType
public class BForgeAmqpHandlerFactory
  extends BAbstractCloudLinkHandlerFactory
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeAmqpHandlerFactory.class);

  @Override
  public String getPlatformType()
  {
    return ForgeConstants.CLOUD_LINK_FORGE_PLATFORM;
  }

  @Override
  public String getTransportType()
  {
    return CloudLinkConstants.CLOUD_LINK_TRANSPORT_AMQP;
  }

  @Override
  public IGetMessageKey<? extends IMessage> getMessageKeyHandler()
  {
    // The cast gives the lambda its AmqpMessage target type; a message with no Command entry
    // yields a null key.
    return (IGetMessageKey<AmqpMessage>)message -> header(message, COMMAND);
  }

  /**
   * The CorrelationId header, else the AMQP correlation id.
   */
  @Override
  public IGetMessageKey<? extends IMessage> getMessageCorrelationIdHandler()
  {
    return (IGetMessageKey<AmqpMessage>)message ->
    {
      String id = header(message, CORRELATION_ID);
      // For example, a message with no CorrelationId entry but with AMQP correlation metadata
      // answers with that AMQP value; with neither, the id is null.
      return id != null ? id : header(message, AmqpMessage.CORRELATION_ID);
    };
  }

  @Override
  public Consumer<IMessage> getMessageLogger()
  {
    // Only the headers are logged, never the body.
    return message -> log.finest(() -> "Received AMQP message, headers: " + Utils.makeHeaderString(message.getMetadata()) + ", payload not logged");
  }

  @Override
  protected void registerHandlers()
  {
    // A message kind with no entry here gets no Forge AMQP handler from this factory.
    messageHandlerTypes.put(ISendHeartbeatHandler.class,   ForgeAmqpSendHeartbeatHandler.class);
    messageHandlerTypes.put(ISendBatchAlarmHandler.class,  ForgeAmqpSendBatchAlarmHandler.class);
    messageHandlerTypes.put(ISendEventHandler.class,       ForgeAmqpSendEventHandler.class);
    messageHandlerTypes.put(ISendHistoriesHandler.class,   ForgeAmqpSendHistoriesHandler.class);
    messageHandlerTypes.put(ISendPointValuesHandler.class, ForgeAmqpSendPointValuesHandler.class);
    messageHandlerTypes.put(IGetLastTimestampsHandler.class, ForgeAmqpGetLastTimestampsHandler.class);
  }

  /**
   * toString turns a non-string metadata value into text, while an absent entry stays null rather
   * than becoming "null".
   */
  private static String header(IMessage message, String name)
  {
    Object value = message.getMetadata().get(name);
    return value == null ? null : value.toString();
  }

  /**
   * These names are looked up in the metadata map exactly as written, including case.
   */
  public static final String COMMAND = "Command";
  public static final String CORRELATION_ID = "CorrelationId";

  protected static final Logger log = Logger.getLogger("cloudLink.forge.msg");
}
