package com.tridium.cloudLink.transport;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A message on its way through a queue and a transport. The message future is the caller's: it
 * completes with the response once the message is delivered, or with the error once no retry is
 * left. Each send attempt gets its own transport future, which the transport's send completes.
 */
public class MessageWrapper<T extends IMessage>
{
  /**
   * A message that is not retried.
   */
  public MessageWrapper(T message, CompletableFuture<IMessageResponse> messageFuture)
  {
    this(message, messageFuture, 0);
  }

  public MessageWrapper(T message, CompletableFuture<IMessageResponse> messageFuture, int retries)
  {
    this.message = message;
    this.messageFuture = messageFuture;
    this.retries = retries;
  }

  public T getMessage() { return message; }

  public String getMessageId() { return messageId; }

  public CompletableFuture<IMessageResponse> getMessageFuture() { return messageFuture; }

  /**
   * The future of the current send attempt. A message sent straight to a transport, not through a
   * queue, has a single attempt whose outcome is the message's outcome.
   */
  public synchronized CompletableFuture<IMessageResponse> getTransportFuture()
  {
    if (transportFuture == null)
    {
      transportFuture = new CompletableFuture<>();
      transportFuture.whenComplete((resp, err) ->
      {
        if (err != null)
        {
          messageFuture.completeExceptionally(err);
        }
        else
        {
          messageFuture.complete(resp);
        }
      });
    }
    return transportFuture;
  }

  /**
   * Starts a send attempt for a transport that handles the outcome itself: the attempt fails with a
   * TimeoutException when the timeout passes first.
   */
  synchronized CompletableFuture<IMessageResponse> nextAttempt(long timeoutMillis)
  {
    transportFuture = new CompletableFuture<>();
    if (timeoutMillis > 0)
    {
      transportFuture.orTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
    }
    return transportFuture;
  }

  /**
   * Uses up one retry; false when none is left.
   */
  synchronized boolean retry()
  {
    if (retries <= 0)
    {
      return false;
    }
    retries--;
    return true;
  }

  @Override
  public String toString()
  {
    return "MessageWrapper " + messageId;
  }

  private final T message;
  private final CompletableFuture<IMessageResponse> messageFuture;
  private final String messageId = UUID.randomUUID().toString();
  private CompletableFuture<IMessageResponse> transportFuture;
  private int retries;
}
