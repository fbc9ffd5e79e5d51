package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.command.CommandEvent;
import com.tridium.cloudLink.forge.channel.BForgeMonoTransportChannelConfig;
import com.tridium.cloudLink.msg.ISendEventHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.event.BEvent;
import javax.baja.sys.BComponentEvent;

/**
 * Handler for creating new event messages to send on a Forge AMQP connection.
 */
public class ForgeAmqpSendEventHandler extends ForgeAmqpHandler implements ISendEventHandler
{
  /**
   * Constructs a new handler using the specified channel config.
   *
   * @param channelConfig configuration of the owning channel
   */
  public ForgeAmqpSendEventHandler(BChannelConfig channelConfig)
  {
    // Throws ClassCastException unless the channel config is a BForgeMonoTransportChannelConfig.
    config = (BForgeMonoTransportChannelConfig) channelConfig;
    makeMessageHeaders(NEW_EVENT_MSG, VERSION, config);
    initializeMessage();
  }

  /**
   * Attempt to add a BEvent to the batch for sending.
   *
   * @param event the BEvent to add to the batch.
   */
  public int add(BEvent event)
  {
    // A serialization failure is logged at INFO, drops what the event wrote and leaves _hasData
    // unchanged. The stack trace is attached only when FINE is loggable.
    int mark = stringWriter.getBuffer().length();
    try
    {
      jsonSerializer.object();
      addCommonData();
      ForgeAmqpEventSerializer serializer = new ForgeAmqpEventSerializer();
      serializer.serialize(event, config, jsonSerializer);
      jsonSerializer.endObject();
      _hasData = true;
    }
    catch (Exception ex)
    {
      log.log(Level.INFO, String.format("Error serializing Niagara BEvent to Forge Event:%s", ex),
              log.isLoggable(Level.FINE) ? ex : null);
      dropPartialEvent(mark);
    }

    // Buffered length plus the 2 characters of "]}" still to be written by toMessage.
    return stringWriter.getBuffer().length() + MSG_END_SIZE;
  }

  /**
   * Attempt to add a BComponentEvent to the batch for sending.
   *
   * @param componentEvent the BComponentEvent to add to the batch.
   */
  public int add(BComponentEvent componentEvent)
  {
    int mark = stringWriter.getBuffer().length();
    try
    {
      jsonSerializer.object();
      addCommonData();
      ForgeAmqpComponentEventSerializer serializer = new ForgeAmqpComponentEventSerializer();
      serializer.serialize(componentEvent, config, jsonSerializer);
      jsonSerializer.endObject();
      _hasData = true;
    }
    catch (Exception ex)
    {
      log.log(Level.INFO, String.format("Error serializing Niagara BComponentEvent to Forge Event:%s", ex),
              log.isLoggable(Level.FINE) ? ex : null);
      dropPartialEvent(mark);
    }

    return stringWriter.getBuffer().length() + MSG_END_SIZE;
  }

  @Override
  public int add(CommandEvent eventData)
  {
    int mark = stringWriter.getBuffer().length();
    try
    {
      jsonSerializer.object();
      addCommonData();
      ForgeAmqpCommandEventSerializer serializer = new ForgeAmqpCommandEventSerializer();
      serializer.serialize(eventData, config, jsonSerializer);
      jsonSerializer.endObject();
      // Each command event overwrites the CorrelationId header. A batch holding several commands
      // carries the id of the last one added.
      correlationId = eventData.getCorrelationId();
      messageHeaders.put("CorrelationId", correlationId);
      _hasData = true;
    }
    catch (Exception ex)
    {
      log.log(Level.INFO, String.format("Error serializing CommandEvent to Forge Event:%s", ex),
              log.isLoggable(Level.FINE) ? ex : null);
      dropPartialEvent(mark);
    }

    return stringWriter.getBuffer().length() + MSG_END_SIZE;
  }

  @Override
  protected void initializeMessage()
  {
    super.initializeMessage();
    jsonSerializer.object();
    jsonSerializer.key("SystemGuid").value(config.getSystemGuid());
    // Body is {"SystemGuid":..., "Events":[ . Each add appends one object, and toMessage closes
    // the array and object.
    jsonSerializer.key("Events").array();
    _hasData = false;
  }

  /**
   * Drops what a failed add wrote after mark: the body is written again with the events added
   * before it, so the writer is back in the open Events array.
   */
  private void dropPartialEvent(int mark)
  {
    stringWriter.getBuffer().setLength(mark);
    JSONArray events = new JSONObject(stringWriter + "]}").getJSONArray("Events");
    boolean hasData = _hasData;
    initializeMessage();
    for (int i = 0; i < events.length(); i++)
    {
      jsonSerializer.value(events.get(i));
    }
    _hasData = hasData;
  }

  // endregion IHandler

  // region Protected Methods

  /**
   * Returns the transport used to send messages.
   *
   * @return the transport used by this handler
   */
  @Override
  protected BAbstractTransport getTransport()
  {
    return config.getTransport(ISendEventHandler.getOperationId());
  }

  /**
   * Adds common Forge event data, such as GeneratorId and GeneratorType, to the JSON output stream.
   */
  protected void addCommonData()
  {
    // GeneratorId reuses the system GUID, so it equals the SystemGuid written at the top of the
    // body.
    jsonSerializer.key("GeneratorId").value(config.getSystemGuid());
    jsonSerializer.key("GeneratorType").value("CloudLink");
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // An empty batch yields null, and the open array is left for later adds.
    if (!_hasData)
    { // nothing to send; ignore
      return null;
    }
    jsonSerializer.endArray();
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
        log.log(Level.WARNING, "Event message got error", err);
        //TODO - determine if we need to retry or fail forever.
        channelFuture.complete(false);
      }
      else
      {
        // correlationId is read when the send completes, not when the future was created.
        log.finer(String.format("Event message sent successfully: correlationId=[%s]", correlationId));
        channelFuture.complete(true);
      }
    });
    return future;
  }

  // endregion Protected Methods

  // region Private Fields

  private boolean _hasData;
  protected final BForgeMonoTransportChannelConfig config;

  public static final String NEW_EVENT_MSG = "NewEventMessage";
  public static final String VERSION = "2";
  /**
   * Length of "]}" appended by toMessage.
   */
  private static final int MSG_END_SIZE = 2;
  // endregion Private Fields

  private static final Logger log = Logger.getLogger("cloudLink.channel.event");
}
