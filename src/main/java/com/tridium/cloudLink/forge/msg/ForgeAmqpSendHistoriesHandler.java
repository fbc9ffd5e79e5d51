package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.history.HistoryItemWrapper;
import com.tridium.cloudLink.msg.ISendHistoriesHandler;
import com.tridium.cloudLink.msg.SendHistoriesResult;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler for creating new history messages to send on a Forge AMQP connection.
 */
public class ForgeAmqpSendHistoriesHandler extends ForgeAmqpHandler implements ISendHistoriesHandler
{
  /**
   * Constructs a new handler using the specified channel config.
   *
   * @param channelConfig configuration of the owning channel
   */
  public ForgeAmqpSendHistoriesHandler(BChannelConfig channelConfig)
  {
    config = (BForgeHistoryChannelConfig) channelConfig;
    makeMessageHeaders(COMMAND, VERSION, config);
    initializeMessage();
  }

  // region Properties

  /**
   * Returns true if this message contains data; false if empty.
   *
   * @return true if this message contains data
   */
  public boolean hasData()
  {
    return _hasData;
  }

  // endregion Properties

  // region Public Methods

  /**
   * Attempt to add a {@link HistoryItemWrapper} to the batch for sending.
   *
   * @param value The {@link HistoryItemWrapper} to add to the batch.
   */
  @Override
  public int add(HistoryItemWrapper value)
  {
    // Each history record counts once toward the item count reported on success.
    serializer.serializeRecord(value);
    _hasData = true;
    itemCount++;
    // Buffered length plus 2 reserved for the closing characters.
    return stringWriter.getBuffer().length() + MSG_END_SIZE;
  }

  // endregion Public Methods

  // region ISendHistoriesHandler

  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<SendHistoriesResult> channelFuture,
                                                       IMessage message)
  {
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    // The count of the message toMessage last built: channels build the message first, and a
    // batch that is not the last one starts the next with no records.
    final int count = this.messageCount;
    future.whenComplete((resp, err) ->
    {
      if (err != null)
      {
        log.log(Level.WARNING, "Send history values message got error", err);
        // Unlike the other handlers, a send error completes the channel future exceptionally
        // instead of with false.
        channelFuture.completeExceptionally(err);
      }
      else
      {
        log.fine("Send history values message sent successfully");
        channelFuture.complete(new ForgeAmqpSendHistoriesResult(count));
      }
    });
    return future;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // There is no empty check here. Callers use hasData() to skip an empty batch.
    serializer.serializeEnd();
    messageCount = itemCount;
    return super.toMessage(isFinal);
  }

  // endregion ISendHistoriesHandler

  // region IHandler

  // 'initializeMessage' is called by the constructor
  @Override
  protected void initializeMessage()
  {
    super.initializeMessage();
    // A new serializer is made for each message after super.initializeMessage. serializeStart must
    // run before the first add.
    serializer = new ForgeHistorySerializer(jsonSerializer);
    serializer.serializeStart();
    _hasData = false;
    itemCount = 0;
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
    return config.getTransport(ISendHistoriesHandler.getOperationId());
  }

  // endregion Protected Methods

  // region Private Fields

  private ForgeHistorySerializer serializer;

  private boolean _hasData;
  private int itemCount;
  private int messageCount;
  private final BForgeHistoryChannelConfig config;

  public static final String COMMAND = "HistoryUpdateMessage";
  public static final String VERSION = "2";
  /**
   * Characters reserved for the message ending in the size estimate returned by add.
   */
  private static final int MSG_END_SIZE = 2;

  // endregion Private Fields

  private static final Logger log = Logger.getLogger("cloudLink.channel.history");
}
