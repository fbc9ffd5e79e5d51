package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpAlarmChannelConfig;
import com.tridium.cloudLink.msg.ISendBatchAlarmHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmRecord;

/**
 * Builds one batch message whose body is an "Alarms" array. The array stays open while records are
 * added, and toMessage closes it.
 */
public class ForgeAmqpSendBatchAlarmHandler extends ForgeAmqpAlarmHandler implements ISendBatchAlarmHandler
{
  /**
   * Constructs a new send batch alarm handler using the specified channel config.
   *
   * @param channelConfig configuration of the owning channel
   */
  public ForgeAmqpSendBatchAlarmHandler(BChannelConfig channelConfig)
  {
    // Throws ClassCastException unless the channel config is a BForgeAmqpAlarmChannelConfig.
    super((BForgeAmqpAlarmChannelConfig) channelConfig);
    makeMessageHeaders(COMMAND, VERSION, config);
    initializeMessage();
  }

  // region ISendBatchAlarmHandler

  public int add(BAlarmRecord alarm)
  {
    serializeAlarm(alarm);
    // Estimated message size: buffered text plus the two closing characters "]}" that toMessage
    // adds. For example, 120 buffered characters returns 122.
    return stringWriter.getBuffer().length() + MSG_END_SIZE;
  }

  /**
   * Returns true if the message contains data to be sent.
   *
   * @return true if message has data
   */
  public boolean hasData()
  {
    return _hasData;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // With no data, the array and object stay open and no message is built.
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
    // Any send error completes the channel future with false, otherwise with true. The response
    // object is not passed on.
    future.whenComplete((resp, err) ->
    {
      if (err != null)
      {
        log.log(Level.WARNING, "Batch alarm message send error:", err);
        //TODO - determine if we need to retry or fail forever.
        channelFuture.complete(false);
      }
      else
      {
        log.finer("Batch alarm message sent successfully");
        channelFuture.complete(true);
      }
    });
    return future;
  }

  // endregion ISendBatchAlarmHandler

  // region IHandler

  @Override
  protected void initializeMessage()
  {
    super.initializeMessage();
    jsonSerializer.object();
    jsonSerializer.key("Alarms");
    jsonSerializer.array();
    _hasData = false;
  }

  // endregion IHandler

  // region Protected Methods

  @Override
  protected BAbstractTransport getTransport()
  {
    return config.getTransport(ISendBatchAlarmHandler.getOperationId());
  }

  // endregion Protected Methods

  // region Private Fields

  public static final String COMMAND = "AlarmRecoveryAfterDisconnectMessage";
  public static final String VERSION = "3";
  /**
   * Length of "]}" written by endArray and endObject in toMessage.
   */
  private static final int MSG_END_SIZE = 2;
  
  // endregion Private Fields

  private static final Logger log = Logger.getLogger("cloudLink.channel.alarm");
}
