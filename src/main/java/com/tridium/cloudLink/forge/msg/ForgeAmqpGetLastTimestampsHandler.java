/*
 * Builds one request at a time: the constructor sets the headers and opens the body, add writes
 * cloud ids into the open array, and toMessage closes the body. The handler's messageHeaders map
 * is shared by every request it builds. getFuture must then get the built message, because it
 * finds the reply by that message's correlation id.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.msg.GetLastTimestampsResult;
import com.tridium.cloudLink.msg.IGetLastTimestampsHandler;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;

/**
 * Asks the cloud over AMQP for the time of the last history sample it holds of each cloud id:
 * {"ItemNames":[...]} under its own correlation id. The cloud answers on the device-bound address
 * under that correlation id with {"LastTimestamps":[{"ItemName", "Time"}]}.
 */
public class ForgeAmqpGetLastTimestampsHandler
  extends ForgeAmqpHandler
  implements IGetLastTimestampsHandler
{
  public ForgeAmqpGetLastTimestampsHandler(BChannelConfig channelConfig)
  {
    config = (BForgeHistoryChannelConfig)channelConfig;
    // The system GUID comes from the config's authenticator, so it is read once here.
    makeMessageHeaders(COMMAND, VERSION, config);
    // Opens the first body, so add can be called right after construction.
    initializeMessage();
  }

  @Override
  public void add(Collection<String> cloudIds)
  {
    // Each id becomes one string in the open ItemNames array; an empty collection adds nothing.
    cloudIds.forEach(jsonSerializer::value);
  }

  /**
   * Each request goes under a correlation id of its own, which its reply names.
   */
  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // Closes the array and the object that initializeMessage opened.
    jsonSerializer.endArray().endObject();
    // The header is replaced before super.toMessage builds the message. When isFinal is false,
    // super calls the override below, which opens the next body with an empty ItemNames array.
    messageHeaders.put(CORRELATION_ID, UUID.randomUUID().toString());
    return super.toMessage(isFinal);
  }

  /**
   * The channel's future completes with the reply to the message; it fails when the message cannot
   * be sent, or its reply cannot be read.
   */
  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<GetLastTimestampsResult> channelFuture,
                                                       IMessage message)
  {
    // If the metadata has no correlation id, String.valueOf gives the key "null".
    String requestId = String.valueOf(message.getMetadata().get(CORRELATION_ID));
    BAbstractTransport transport = getTransport();
    // When the transport is not a connected one, no callback is set, so the returned future is the
    // only way channelFuture can complete.
    if (transport instanceof BAbstractConnectedTransport)
    {
      ((BAbstractConnectedTransport)transport).setMessageResponseCallback(requestId, reply ->
      {
        try
        {
          JSONArray times = new JSONObject(new String(reply.getPayload(), StandardCharsets.UTF_8)).getJSONArray(LAST_TIMESTAMPS);
          Map<String, BAbsTime> lastTimestamps = new HashMap<>();
          for (int i = 0; i < times.length(); i++)
          {
            JSONObject time = times.getJSONObject(i);
            // If an item name repeats, the later entry replaces the earlier one in the map.
            lastTimestamps.put(time.getString(ForgeHistorySerializer.ITEM_NAME),
              BAbsTime.make(Instant.parse(time.getString(ForgeHistorySerializer.TIME)).toEpochMilli()));
          }
          channelFuture.complete(() -> lastTimestamps);
        }
        catch (RuntimeException ex)
        {
          log.log(Level.WARNING, "Unreadable last timestamps reply", ex);
          channelFuture.completeExceptionally(ex);
        }
      });
    }
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    // Only a failure is passed on; a success leaves channelFuture to the reply callback.
    future.whenComplete((resp, err) ->
    {
      if (err != null)
      {
        channelFuture.completeExceptionally(err);
      }
    });
    return future;
  }

  @Override
  protected void initializeMessage()
  {
    super.initializeMessage();
    // Runs after super has made a new writer, so the writer it writes to is empty.
    jsonSerializer.object().key(ITEM_NAMES).array();
  }

  @Override
  protected BAbstractTransport getTransport()
  {
    return config.getTransport(IGetLastTimestampsHandler.getOperationId());
  }

  public static final String COMMAND = "GetLastTimestampsRequest";
  public static final String VERSION = "1";
  public static final String ITEM_NAMES = "ItemNames";
  public static final String LAST_TIMESTAMPS = "LastTimestamps";

  private final BForgeHistoryChannelConfig config;

  private static final Logger log = Logger.getLogger("cloudLink.channel.history");
}
