package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpHeartbeatChannelConfig;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;

/**
 * Handler for creating heartbeat messages to be sent using Forge framework via AMQP.
 */
public class ForgeAmqpSendHeartbeatHandler extends ForgeAmqpHandler implements ISendHeartbeatHandler
{
  /**
   * Constructs a new handler using the specified channel config.
   *
   * @param channelConfig configuration of the owning channel
   */
  public ForgeAmqpSendHeartbeatHandler(BChannelConfig channelConfig)
  {
    // Throws ClassCastException unless the channel config is a BForgeAmqpHeartbeatChannelConfig.
    config = (BForgeAmqpHeartbeatChannelConfig) channelConfig;
    makeMessageHeaders(COMMAND, VERSION, config);
    initializeMessage();
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // Supplier form, so the string is built only when FINER is enabled.
    log.finer(() -> "Heartbeat message event id " + messageHeaders.get(EVENT_ID));
    // There is no empty check. Every call writes a body {"SystemTime": now}, with the time taken
    // when the message is built, not when it is sent.
    jsonSerializer.object();
    jsonSerializer.key(SYSTEM_TIME).value(BAbsTime.now().encodeToString());
    jsonSerializer.endObject();
    return super.toMessage(isFinal);
  }

  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Boolean> channelFuture,
                                                       IMessage message)
  {
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    future.whenComplete((resp, err) ->
    {
      if (err != null)
      {
        log.log(Level.WARNING, "Heartbeat message got error", err);
        //TODO - Determine if we need to retry or fail forever
        channelFuture.complete(false);
      }
      else
      {
        log.finer("Heartbeat message sent successfully");
        channelFuture.complete(true);
      }
    });
    return future;
  }

  // endregion IHandler

  // region Protected Methods

  @Override
  protected void initializeMessage()
  {
    super.initializeMessage();
    // Each initializeMessage call gives the message a fresh random EventId header, and toMessage
    // logs that id.
    messageHeaders.put(EVENT_ID, UUID.randomUUID().toString());
  }

  /**
   * Returns the transport used to send the heartbeat message.
   *
   * @return the transport used by this handler
   */
  @Override
  protected BAbstractTransport getTransport()
  {
    return config.getTransport(ISendHeartbeatHandler.getOperationId());
  }

  // endregion Protected Methods

  // region Private Fields

  private final BForgeAmqpHeartbeatChannelConfig config;

  public static final String COMMAND = "HeartbeatRequest";
  public static final String EVENT_ID = "EventId";
  public static final String SYSTEM_TIME = "SystemTime";
  public static final String VERSION = "1";

  // endregion Private Fields

  private static final Logger log = Logger.getLogger("cloudLink.channel.heartbeat");
}
