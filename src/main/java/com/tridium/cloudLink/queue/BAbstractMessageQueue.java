package com.tridium.cloudLink.queue;

import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Contract for a transport message queue. getQueueSize and setQueueSize are a limit in bytes,
 * while the count methods report messages. A message is queued by enqueueMessage and handed out by
 * pullMessage. After that it is addressed only by its id, through retryMessage or dequeueMessage.
 */
@NiagaraType
public abstract class BAbstractMessageQueue extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BAbstractMessageQueue.class);

  //endregion Type
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  /**
   * Place the provided MessageWrapper into the queue
   * @param wrapper the message to queue
   */
  public abstract void enqueueMessage(final MessageWrapper<? extends IMessage> wrapper);

  /**
   * Retrieve a MessageWrapper from the queue in FIFO order
   * @return the oldest MessageWrapper or null if the queue is empty.
   */
  public abstract MessageWrapper<? extends IMessage> pullMessage();

  /**
   * Retry this message
   * @param messageId to retry
   */
  public abstract void retryMessage(final String messageId);

  /**
   * This message is complete, forget about it
   * @param messageId to remove
   */
  public abstract void dequeueMessage(final String messageId);

  /**
   * Set the max size of the queue in bytes
   * @param queueSize max size in bytes
   */
  public abstract void setQueueSize(final long queueSize);

  /**
   * Get the max size of the queue in bytes
   * @return max size in bytes
   */
  public abstract long getQueueSize();

  /**
   * Remove all messages from the queue
   */
  public abstract void clear();

  /**
   * Are there any messages awaiting service
   * @return true if no messages are awaiting service
   */
  public abstract boolean isEmpty();

  /**
   * The number of messages currently in the queue
   * @return number of messages in the queue
   */
  public abstract int getQueuedMessageCount();

  /**
   * The number of messages currently pending
   * @return number of pending messages
   */
  public abstract int getPendingMessageCount();

  /**
   * Are there too many messages in the queue?
   * @return true when there are too many messages in the queue
   */
  public abstract boolean isFull();

  /**
   * Set the weight of this queue.
   * @param weight the weight of this queue
   */
  public abstract void setWeight(int weight);

  /**
   * Return the weight of this queue
   * @return the weight of this queue
   */
  public abstract int getWeight();

  /** String to use when we overrun the Transport Queue */
  public static final String QUEUE_FULL_MESSAGE = "Transport Queue is full, try again later.";

  protected static final int QUEUE_FULL_SLEEP_DELAY = 1000;
}
