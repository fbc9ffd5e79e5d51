package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;

/**
 * A platform's handler of one kind of message: it builds the message, and reads the transport's
 * response into the result R that the channel waits for.
 */
public interface IMessageHandler<R>
  extends IMessageBuilder
{
  /**
   * The future to hand the transport with the message: its response, read by this handler,
   * completes the channel's future.
   */
  CompletableFuture<IMessageResponse> getFuture(CompletableFuture<R> channelFuture, IMessage message);

  default CompletableFuture<IMessageResponse> getFuture(CompletableFuture<R> channelFuture)
  {
    return getFuture(channelFuture, null);
  }
}
