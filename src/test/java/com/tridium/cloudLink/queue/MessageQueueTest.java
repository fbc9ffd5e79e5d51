/*
 * Exercises the in-memory queue that a transport config carries: admission bounded by bytes, the
 * pending set that a pull moves a message into, and retry, dequeue and clear. The message helper
 * builds HTTP POST messages whose body length drives the byte count. Each message is wrapped with
 * its own future, so the test can see rejection and cancellation on the sender's side.
 */
package com.tridium.cloudLink.queue;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class MessageQueueTest
{
  private static MessageWrapper<IMessage> message(int size)
    throws IOException
  {
    // The zero-filled body of the given length is what the test sizes against the queue's byte
    // limit.
    IMessage m = new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, new URL("https://hub.test"), null)
      .body(new byte[size]).build();
    return new MessageWrapper<>(m, new CompletableFuture<>());
  }

  /** A byte-bounded FIFO with a pending set; a full queue fails the message with its message. */
  @Test
  void byteBoundedFifoWithRetryAndPending()
    throws Exception
  {
    BTransportConfig config = new BTransportConfig("HTTP", "Password");
    BInMemoryMessageQueue queue = (BInMemoryMessageQueue)config.getQueue();
    // The default limit is 1048576 bytes; lowering it to 1024 lets three small bodies reach it.
    assertEquals(1048576L, queue.getQueueSize());
    queue.setQueueSize(1024);

    MessageWrapper<IMessage> first = message(1000);
    MessageWrapper<IMessage> second = message(500);
    MessageWrapper<IMessage> third = message(10);
    queue.enqueueMessage(first);
    assertFalse(queue.isFull());
    queue.enqueueMessage(second);
    // The queue accepted the 500-byte message while it held 1000 bytes, then reported full at 1500
    // of 1024, so a message that overshoots the limit is still taken while the queue is not yet
    // full.
    assertTrue(queue.isFull());
    queue.enqueueMessage(third);
    // Enqueueing into a full queue does not throw; it fails the message's future with an
    // IOException, which get() wraps in an ExecutionException.
    ExecutionException full = assertThrows(ExecutionException.class, () -> third.getMessageFuture().get());
    assertInstanceOf(IOException.class, full.getCause());
    assertEquals("HTTP Transport Queue is full, try again later.", full.getCause().getMessage());
    // The rejected third message is not counted, so two remain queued.
    assertEquals(2, queue.getQueuedMessageCount());

    assertSame(first, queue.pullMessage());
    assertEquals(1, queue.getPendingMessageCount());
    // A pulled message moves to the pending set and its 1000 bytes still count, keeping the total
    // at 1500.
    assertTrue(queue.isFull(), "pending bytes still count");
    queue.retryMessage(first.getMessageId());
    // Retrying by id puts the pending message back at the head, ahead of the second message.
    assertSame(first, queue.pullMessage(), "a retried message is next");
    queue.dequeueMessage(first.getMessageId());
    // Dequeueing the pending message drops its 1000 bytes, which leaves 500 of 1024.
    assertFalse(queue.isFull());
    assertEquals(0, queue.getPendingMessageCount());

    assertSame(second, queue.pullMessage());
    // Pulling from an empty queue returns null instead of waiting.
    assertNull(queue.pullMessage());
    assertTrue(queue.isEmpty());
    MessageWrapper<IMessage> fourth = message(10);
    queue.enqueueMessage(fourth);
    // Clear cancels the futures of both the pending second message and the queued fourth one.
    queue.clear();
    assertThrows(CancellationException.class, () -> second.getMessageFuture().join());
    assertThrows(CancellationException.class, () -> fourth.getMessageFuture().join());
    assertEquals(0, queue.getPendingMessageCount() + queue.getQueuedMessageCount());
  }
}
