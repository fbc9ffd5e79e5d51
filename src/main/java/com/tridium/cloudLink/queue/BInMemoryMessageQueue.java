package com.tridium.cloudLink.queue;

import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BFacets;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Messages move from queue to pendingSet when pulled. From there they go back to the head on retry
 * or are removed on dequeue. dataSize counts the bytes of both queued and pending messages, so a
 * pulled but unacknowledged message still holds capacity. The full check happens before adding.
 * For example, with queueSize 1024 and dataSize 1000, a 500-byte message is accepted, dataSize
 * reaches 1500, and the next enqueue is rejected.
 */
@NiagaraType
@NiagaraProperties
({
  // size of the queue in bytes
  @NiagaraProperty
  (
    name = "queueSize",
    type = "long",
    defaultValue = "1048576", // Default to 1 MB queue
    facets = {@Facet(name = "BFacets.MIN", value = "1024"), @Facet(name = "BFacets.MAX", value = "Long.MAX_VALUE")}
  ),
  // weight == how many messages to process per iteration, larger weight means more messages processed each iteration.
  @NiagaraProperty
  (
    name = "weight",
    type = "int",
    defaultValue = "1",
    facets = {@Facet(name = "BFacets.MIN", value = "1"), @Facet(name = "BFacets.MAX", value = "Integer.MAX_VALUE")}
  )
})
//@formatter:off
/**
 * BInMemoryMessageQueue keeps messages in memory until they are delivered.
 * It never blocks; enqueueMessage completes the message future exceptionally
 * with an IOException if the queue is full.
 */
//@formatter:on
public class BInMemoryMessageQueue extends BAbstractMessageQueue
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "queueSize"

  /**
   * Slot for the {@code queueSize} property.
   * Size of the queue in bytes.
   * @see #getQueueSize
   * @see #setQueueSize
   */
  public static final Property queueSize = newProperty(0, 1048576L, BFacets.make(BFacets.make("min",1024), BFacets.make("max",Long.MAX_VALUE)));
  
  /**
   * Get the {@code queueSize} property.
   * Size of the queue in bytes.
   * @see #queueSize
   */
  @Override
  public long getQueueSize() { return getLong(queueSize); }
  
  /**
   * Set the {@code queueSize} property.
   * Size of the queue in bytes.
   * @see #queueSize
   */
  @Override
  public void setQueueSize(long v) { setLong(queueSize, v, null); }

  //endregion Property "queueSize"

  //region Property "weight"

  /**
   * Slot for the {@code weight} property.
   * The numerical weight of this node, controls how many messages are retrieved from the
   * queue each iteration.
   * @see #getWeight
   * @see #setWeight
   */
  public static final Property weight = newProperty(0, 1, BFacets.make(BFacets.make("min",1), BFacets.make("max",Integer.MAX_VALUE)));
  
  /**
   * Get the {@code weight} property.
   * The numerical weight of this node, controls how many messages are retrieved from the
   * queue each iteration.
   * @see #weight
   */
  @Override
  public int getWeight() { return getInt(weight); }
  
  /**
   * Set the {@code weight} property.
   * The numerical weight of this node, controls how many messages are retrieved from the
   * queue each iteration.
   * @see #weight
   */
  @Override
  public void setWeight(int v) { setInt(weight, v, null); }

  //endregion Property "weight"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BInMemoryMessageQueue.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Required BAJA default constructor.
   */
  public BInMemoryMessageQueue()
  {
  }

  /**
   * Constructor for the message queue. Parameter is the 
   * size of the queue in bytes.
   * @param queueSize size of the queue in bytes
   */
  public BInMemoryMessageQueue(int queueSize)
  {
    // The int argument limits this constructor to sizes up to Integer.MAX_VALUE bytes, widened to
    // long.
    this.setQueueSize(queueSize);
  }

  /**
   * Called once when the component is started up.
   */
  @Override
  public void started() throws Exception
  {
    super.started();
    // Start-up resets the counters and collections without touching any futures. Outstanding
    // futures are cancelled by clear() in stopped().
    queue.clear();
    pendingSet.clear();
    dataSize = 0;
  }

  /**
   * Called once when the component is shutting down.
   */
  @Override
  public void stopped() throws Exception
  {
    clear();
    super.stopped();
  }

  /**
   * Place an item into the queue.
   */
  @Override
  public void enqueueMessage(final MessageWrapper<? extends IMessage> messageWrapper)
  {
    log.finer(() -> "entering enqueueMessage for " + messageWrapper.getMessageId());
    // A full queue rejects at once instead of waiting. The future fails with an IOException naming
    // the parent's transport type, which requires the parent to be a BTransportConfig.
    if(isFull())
    {
      /*
       * this queue does not block; the request is rejected until there is room in the queue.
       */
      messageWrapper.getMessageFuture().completeExceptionally(
        new IOException(String.format("%s %s", ((BTransportConfig) getParent()).getTransportType(),  QUEUE_FULL_MESSAGE)));
      log.finer(() -> "exiting enqueueMessage, queue full enqueue failed for " + messageWrapper.getMessageId());
      return;
    }
    synchronized (syncObj)
    {
      queue.addLast(messageWrapper);
      // dataSize changes only under syncObj; the deque itself is a concurrent collection.
      dataSize += messageWrapper.getMessage().getLength(); // update the current data size
    }
    log.finer(() -> "exiting enqueueMessage for " + messageWrapper.getMessageId());
  }
 
  /**
   * Pull an item from the queue (FIFO).
   */
  @Override
  public MessageWrapper<? extends IMessage> pullMessage()
  {
    log.finer(() -> "entering pullMessage");
    MessageWrapper<? extends IMessage> messageWrapper = queue.pollFirst();
    if(messageWrapper == null)
    {
      log.finer(() -> "exiting pullMessage, queue empty");
      return null;
    }
    // The pulled message stays counted in dataSize until dequeueMessage. A second message with the
    // same id would replace the first entry in pendingSet.
    pendingSet.put(messageWrapper.getMessageId(), messageWrapper);
    log.finer(() -> "exiting pullMessage, returning message " + messageWrapper.getMessageId());
    return messageWrapper;
  }

  /**
   * Retry this message
   * @param messageId to retry
   */
  @Override
  public void retryMessage(final String messageId)
  {
    log.finer(() -> "entering retryMessage for " + messageId);
    boolean messageFound = false;

    // retrieve the retried message from the pendingMessage set and put it back at the head of the master queue
    // it will be the next one retrieved by the sending thread.
    MessageWrapper<? extends IMessage> messageWrapper = pendingSet.remove(messageId);
    if(messageWrapper != null)
    {
      // Adding at the head keeps the retried message first in line. dataSize is unchanged because
      // the message never left the count.
      queue.addFirst(messageWrapper);
      messageFound = true;
    }

    if(messageFound)
    {
      log.finer(() -> "exiting retryMessage, message requeued for " + messageId);
    }
    else
    {
      log.finer(() -> "exiting retryMessage, message not found for " + messageId);
    }
  }

  /**
   * This message is complete, forget about it
   * @param messageId to remove
   */
  @Override
  public void dequeueMessage(final String messageId)
  {
    log.finer(() -> "entering dequeueMessage for " + messageId);
    // Only pending messages can be dequeued. An id that is still queued, or unknown, leaves
    // everything unchanged.
    MessageWrapper<? extends IMessage> messageWrapper = pendingSet.remove(messageId);
    if(messageWrapper != null)
    {
      synchronized (syncObj)
      {
        dataSize -= messageWrapper.getMessage().getLength();
      }
      // A negative total means the running count drifted. It is rebuilt from both queued and
      // pending messages. The time taken, in Clock.ticks milliseconds, and the number of rebuilds
      // are reported by spy.
      if(dataSize < 0)
      {
        queueDataSizeErrorCount++;
        long start = Clock.ticks();
        dataSize = 0;
        // recalculate the data size and fix the value.
        for(MessageWrapper<? extends IMessage> queuedMessageWrapper : queue)
        {
          dataSize += queuedMessageWrapper.getMessage().getLength();
        }
        for(MessageWrapper<? extends IMessage> pendingMessageWrapper : pendingSet.values())
        {
          dataSize += pendingMessageWrapper.getMessage().getLength();
        }
        long recalcTime = Clock.ticks() - start;
        log.warning(() -> String.format("BMessageQueue, dataSize below zero recalculated queue size in %d ms.", recalcTime));
        totalQueueDataSizeRecalculationTime += recalcTime;
      }

      log.finer(() -> "exiting dequeueMessage, for " + messageId);
    }
    else
    {
      log.finer(() -> "exiting dequeueMessage, message not found for " + messageId);
    }
  }

  /**
   * reset the queue.
   */
  @Override
  public void clear()
  {
    log.finer(()-> "entering clear");
    synchronized (syncObj)
    {
      // Every queued and pending future is cancelled, so anyone waiting on one gets a
      // CancellationException. For a CompletableFuture, the true argument interrupts nothing.
      for (MessageWrapper<? extends IMessage> messageWrapper : queue)
      {
        log.finest(()->"removing queued message with id " + messageWrapper.getMessageId());
        CompletableFuture<IMessageResponse> iMessageResponseCompletableFuture = messageWrapper.getMessageFuture();
        if (iMessageResponseCompletableFuture != null)
        {
          iMessageResponseCompletableFuture.cancel(true);
        }
        else
        {
          log.info("Clearing message queue and found message without future.");
        }
      }

      for (MessageWrapper<? extends IMessage> messageWrapper : pendingSet.values())
      {
        log.finest(()->"removing pending message with id " + messageWrapper.getMessageId());
        CompletableFuture<IMessageResponse> iMessageResponseCompletableFuture = messageWrapper.getMessageFuture();
        if(iMessageResponseCompletableFuture != null)
        {
          iMessageResponseCompletableFuture.cancel(true);
        }
        else
        {
          log.info("Clearing pending messages and found message without future.");
        }   
      }
      queue.clear();
      pendingSet.clear();
      dataSize = 0;
    }
    log.finer(()-> "exiting clear");
  }

  /**
   * Is the queue empty?
   */
  @Override
  public boolean isEmpty()
  {
    // Pending messages do not count here; only messages still waiting to be pulled do.
    return queue.isEmpty();
  }

  /**
   * An indicator of how many items are queued up for delivery.
   * @return the size of the queue as an integer
   */
  @Override
  public int getQueuedMessageCount()
  {
    return queue.size();
  }

  /**
   * An indicator of how many items are in the pending list.
   * @return the size of the PENDING queue as an integer
   */
  @Override 
  public int getPendingMessageCount()
  {
    return pendingSet.size();
  }

  /**
   * Is the queue full?
   */
  @Override
  public boolean isFull()
  {
    // The queue is full once dataSize reaches queueSize. For example, with the default 1048576, it
    // is full once 1 MB of queued plus pending bytes is held.
    return getQueueSize() <= dataSize;
  }

  //@formatter:off
  /**
   * BInMemoryMessageQueue overrides the spy method to add additional attributes
   * to the spy output so we can see how many messages are queued.
   */
  //@formatter:on
  @Override
  public void spy(SpyWriter out) throws Exception
  {
    out.startProps("IoT Hub Message Queue");
    out.prop("Queued messages", queue.size());
    out.prop("Pending messages", pendingSet.size());
    out.prop("Current queue data size (bytes)", dataSize);
    out.prop("Queue Data Size Error Count", queueDataSizeErrorCount);
    out.prop("Total Queue Data Size Recalculation time (ms)", totalQueueDataSizeRecalculationTime);
    out.endProps();
    super.spy(out);
  }

  /**
   * Override toString to make things easier to read in diag print and logging output.
   */
  @Override
  public String toString(Context cx)
  {
    try
    {
      // build the quick name
      if(!isMounted())
      {
        return IN_MEM;
      }
      // This builds "name:transportType:In-Mem-MsgQ" from the great-grandparent's name. Any
      // failure in the parent chain, such as a null parent or a parent that is not a
      // BTransportConfig, falls back to the bare IN_MEM name.
      return getParent().getParent().getParent().getName() +
        COLON +
        ((BTransportConfig) getParent()).getTransportType() +
        COLON +
        IN_MEM;
  
    }
    catch(Exception e)
    {
      return IN_MEM;
    }
  }

  // queue holds messages waiting to be pulled, in order. pendingSet holds pulled messages keyed by
  // id. syncObj guards dataSize updates and clear().
  private final ConcurrentLinkedDeque<MessageWrapper<? extends IMessage>> queue = new ConcurrentLinkedDeque<>();
  private final Map<String, MessageWrapper<? extends IMessage>> pendingSet = new ConcurrentHashMap<>();
  private final Object syncObj = new Object();
  private long dataSize = 0;
  // These are diagnostics only; they are read by spy and never affect queue behaviour.
  private long queueDataSizeErrorCount = 0;
  private long totalQueueDataSizeRecalculationTime = 0;
  private static final String IN_MEM = "In-Mem-MsgQ";
  private static final char COLON = ':';

  private static final Logger log = Logger.getLogger("cloudLink.queue.inMemory");
}
