package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.queue.BAbstractMessageQueue;
import com.tridium.nre.util.NamedThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base of the transports of a cloud connection service. A transport sends the messages that the
 * channels queue for its transport type: notifyPending wakes its sender, which pulls from every such
 * queue, as many messages per round as each queue's weight, while the transport can send. A message
 * whose send fails with a retriable error goes back to the head of its queue while it has retries
 * left; otherwise its future completes with the response or the error.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "messageRetries",
    type = "int",
    defaultValue = "3",
    facets = @Facet(name = "BFacets.MIN", value = "0")
  ),
  @NiagaraProperty(
    name = "defaultMessageTimeout",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(60)",
    facets = @Facet(name = "BFacets.MIN", value = "BRelTime.makeSeconds(1)")
  )
})
public abstract class BAbstractTransport
  extends BAbstractService
{
  /**
   * Slot for the {@code messageRetries} property.
   * How often a message whose send failed with a retriable error is sent again.
   */
  public static final Property messageRetries = newProperty(0, 3, BFacets.make(BFacets.MIN, 0));

  public int getMessageRetries() { return getInt(messageRetries); }
  public void setMessageRetries(int v) { setInt(messageRetries, v, null); }

  /**
   * Slot for the {@code defaultMessageTimeout} property.
   * How long one send of a message may take before it counts as failed.
   */
  public static final Property defaultMessageTimeout = newProperty(0, BRelTime.makeSeconds(60),
    BFacets.make(BFacets.MIN, BRelTime.makeSeconds(1)));

  public BRelTime getDefaultMessageTimeout() { return (BRelTime)get(defaultMessageTimeout); }
  public void setDefaultMessageTimeout(BRelTime v) { set(defaultMessageTimeout, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractTransport.class);

////////////////////////////////////////////////////////////////
// Transport
////////////////////////////////////////////////////////////////

  /**
   * The transport type ("HTTP", "MQTT3", ...) that channel configs name to route messages here.
   */
  public abstract String getTransportType();

  /**
   * Sends one message; the outcome completes the wrapper's transport future.
   */
  public abstract void send(MessageWrapper<? extends IMessage> wrapper)
    throws java.io.IOException;

  public boolean canSend()
  {
    return isOperational();
  }

  /**
   * Not operational while the connection service is in fatal fault (e.g. its licence is refused).
   */
  @Override
  public boolean isOperational()
  {
    return super.isOperational() && !getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(false);
  }

  /**
   * True when a failed send may be tried again.
   */
  protected boolean retriableError(Throwable err)
  {
    return true;
  }

  /**
   * Wakes the sender: the messages queued for this transport type are sent.
   */
  public void notifyPending()
  {
    if (isRunning() && sendQueued.compareAndSet(false, true))
    {
      sender().execute(this::sendPending);
    }
  }

  private void sendPending()
  {
    sendQueued.set(false);
    List<BAbstractMessageQueue> queues = getQueues();
    boolean pulled = true;
    while (pulled && canSend())
    {
      pulled = false;
      for (BAbstractMessageQueue queue : queues)
      {
        for (int i = 0; i < queue.getWeight(); i++)
        {
          MessageWrapper<? extends IMessage> wrapper = queue.pullMessage();
          if (wrapper == null)
          {
            break;
          }
          pulled = true;
          sendMessage(queue, wrapper);
        }
      }
    }
    // Messages left while the transport cannot send wait for it to come back.
    if (queues.stream().anyMatch(q -> !q.isEmpty()))
    {
      notifyPendingLater();
    }
  }

  private void sendMessage(BAbstractMessageQueue queue, MessageWrapper<? extends IMessage> wrapper)
  {
    String id = wrapper.getMessageId();
    CompletableFuture<IMessageResponse> attempt = wrapper.nextAttempt(getDefaultMessageTimeout().getMillis());
    attempt.whenComplete((resp, err) ->
    {
      Throwable cause = err instanceof CompletionException && err.getCause() != null ? err.getCause() : err;
      if (cause == null)
      {
        queue.dequeueMessage(id);
        wrapper.getMessageFuture().complete(resp);
      }
      else if (retriableError(cause) && wrapper.retry())
      {
        log.log(Level.FINE, getTransportType() + " transport retries message " + id, cause);
        retryMessageLater(queue, id);
      }
      else
      {
        queue.dequeueMessage(id);
        wrapper.getMessageFuture().completeExceptionally(cause);
      }
    });
    try
    {
      send(wrapper);
    }
    catch (Exception e)
    {
      attempt.completeExceptionally(e);
    }
  }

  private void retryMessageLater(BAbstractMessageQueue queue, String id)
  {
    // Not on the sender, so a stop in between cannot drop the message before it is requeued.
    CompletableFuture.delayedExecutor(RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS).execute(() -> { queue.retryMessage(id); notifyPending(); });
  }

  private void notifyPendingLater()
  {
    if (isRunning())
    {
      sender().schedule(this::notifyPending, RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * The queues of the transport configs of this transport type in the service's channels.
   */
  private List<BAbstractMessageQueue> getQueues()
  {
    List<BAbstractMessageQueue> queues = new ArrayList<>();
    getConnectionService().ifPresent(ccs ->
    {
      for (BAbstractClientChannel channel : ccs.getChannels().getChannels())
      {
        BChannelConfig config = channel.getChannelConfig();
        if (config == null)
        {
          continue;
        }
        for (BTransportConfig transportConfig : config.getChildren(BTransportConfig.class))
        {
          if (getTransportType().equals(transportConfig.getTransportType()))
          {
            queues.add(transportConfig.getQueue());
          }
        }
      }
    });
    return queues;
  }

  private synchronized ScheduledExecutorService sender()
  {
    if (sender == null)
    {
      sender = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("cloudLink.transport.send." + getTransportType()));
    }
    return sender;
  }

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  /**
   * Only a transports folder holds transports.
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BTransportsFolder;
  }

  /**
   * The nearest cloud connection service above this transport.
   */
  public Optional<BCloudConnectionService> getConnectionService()
  {
    for (BComplex parent = getParent(); parent != null; parent = parent.getParent())
    {
      if (parent instanceof BCloudConnectionService)
      {
        return Optional.of((BCloudConnectionService)parent);
      }
    }
    return Optional.empty();
  }

  /**
   * DISABLED while this transport or its service is disabled, FAULT while either is in fault;
   * other bits stay.
   */
  @Override
  public void updateStatus()
  {
    BStatus parentStatus = getConnectionService().map(BAbstractService::getStatus).orElse(BStatus.ok);
    BStatus s = BStatus.make(getStatus(), BStatus.DISABLED, !getEnabled() || parentStatus.isDisabled());
    setStatus(BStatus.make(s, BStatus.FAULT, isFatalFault() || parentStatus.isFault()));
  }

  @Override
  public void started()
    throws Exception
  {
    super.started();
    updateStatus();
    fwStarted();
    notifyPending();
  }

  @Override
  public void stopped()
    throws Exception
  {
    fwStopped();
    super.stopped();
    synchronized (this)
    {
      if (sender != null)
      {
        sender.shutdownNow();
        sender = null;
      }
      sendQueued.set(false);
    }
  }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning())
    {
      fwChanged(p);
    }
  }

  /**
   * Called when the transport starts.
   */
  protected void fwStarted() {}

  /**
   * Called when the transport stops.
   */
  protected void fwStopped() {}

  /**
   * Called when a property of the running transport changes.
   */
  protected void fwChanged(Property p) {}

  protected static final Logger log = Logger.getLogger("cloudLink.transport");

  private static final long RETRY_DELAY_MILLIS = 1000;

  private final AtomicBoolean sendQueued = new AtomicBoolean();
  private ScheduledExecutorService sender;
}
