/*
 * Wraps a HiveMQ MQTT v5 asynchronous client as a CloudLink transport. connect builds a fresh
 * client from the authenticator's connection info and registers onConnected and onDisconnected as
 * lifecycle listeners, then sends CONNECT. Failures at any stage schedule another connect on the
 * executor after the connect retry interval. onConnected subscribes again to every topic stored by
 * addSubscription, with messageArrived as the callback. messageArrived first hands a message to a
 * one-shot callback matched by correlation id, then to every callback registered under its key.
 * setupInboundMessaging must run first to supply the key getters and message logger that
 * messageArrived reads.
 */
package com.tridium.cloudLink.transport;

import com.hivemq.client.internal.util.AsyncRuntimeException;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder;
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5SimpleAuthBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5Connect;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectBuilder;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.Mqtt5Subscription;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAckReasonCode;
import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A transport for MQTT v5 connectivity.
 *
 */
@NiagaraType
@NiagaraProperty
(
    name = "cleanStart",
    type = "boolean",
    defaultValue = "false"
)
@NiagaraProperty
(
    name = "sessionExpiryInterval",
    type = "baja:RelTime",
    defaultValue = "BRelTime.makeDays(14)",
    facets = {
        @Facet(name = "BFacets.MIN", value = "BRelTime.make(0)"),
        @Facet(name = "BFacets.MAX", value = "BRelTime.make(0xFFFFFFFFL * 1000L)")
    }
)
@NiagaraAction(name = "testSend")
public class BMqtt5Transport extends BAbstractMqttTransport
{
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "cleanStart"

  /**
   * Slot for the {@code cleanStart} property.
   * @see #getCleanStart
   * @see #setCleanStart
   */
  public static final Property cleanStart = newProperty(0, false, null);

  /**
   * Get the {@code cleanStart} property.
   * @see #cleanStart
   */
  public boolean getCleanStart() { return getBoolean(cleanStart); }

  /**
   * Set the {@code cleanStart} property.
   * @see #cleanStart
   */
  public void setCleanStart(boolean v) { setBoolean(cleanStart, v, null); }

  //endregion Property "cleanStart"

  //region Property "sessionExpiryInterval"

  /**
   * Slot for the {@code sessionExpiryInterval} property.
   * @see #getSessionExpiryInterval
   * @see #setSessionExpiryInterval
   */
  public static final Property sessionExpiryInterval = newProperty(0, BRelTime.makeDays(14), BFacets.make(BFacets.make("min", BRelTime.make(0L)), BFacets.make("max", BRelTime.make(4294967295000L))));

  /**
   * Get the {@code sessionExpiryInterval} property.
   * @see #sessionExpiryInterval
   */
  public BRelTime getSessionExpiryInterval() { return (BRelTime)get(sessionExpiryInterval); }

  /**
   * Set the {@code sessionExpiryInterval} property.
   * @see #sessionExpiryInterval
   */
  public void setSessionExpiryInterval(BRelTime v) { set(sessionExpiryInterval, v, null); }

  //endregion Property "sessionExpiryInterval"

  //region Action "testSend"

  /**
   * Slot for the {@code testSend} action.
   * @see #testSend()
   */
  public static final Action testSend = newAction(0, null);

  /**
   * Invoke the {@code testSend} action.
   * @see #testSend
   */
  public void testSend() { invoke(testSend, null, null); }

  //endregion Action "testSend"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMqtt5Transport.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  
//////////////////////////////////////////////////////////////////////////
// Object Overrides
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the service types of this transport.
   */
  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }

//////////////////////////////////////////////////////////////////////////
// AbstractMqttTransport Overrides
//////////////////////////////////////////////////////////////////////////
  
  @Override
  protected String getThreadName()
  {
    return THREAD_NAME;
  }
  
  @Override
  protected Object getClient()
  {
    // Returns the current async client, which is null before the first connect, after disconnect
    // and after a failed connect.
    return client;
  }
  
  @Override
  protected Logger getLogger()
  {
    return log;
  }

//////////////////////////////////////////////////////////////////////////
// Connect
//////////////////////////////////////////////////////////////////////////

  @Override
  public boolean isConnected()
  {
    // Each part of the chain is null-checked, so this returns false instead of throwing while no
    // client exists.
    return client != null && client.getState() != null && client.getState().isConnected();
  }
  
  // Every exit returns a future: false for attempts that were not made or were deferred, the
  // client's CONNACK future for a real attempt, or an exceptionally completed future when setup
  // throws.
  @Override
  public CompletableFuture<?> connect()
  {
    if (!isOperational())
    {
      log.config("CloudLink MQTT v5 transport is not operational - "
             + "see status, aborting connect.");
      return CompletableFuture.completedFuture(false);
    }

    if (authenticator == null)
    {
      log.config("CloudLink MQTT v5 transport unable to connect - "
             + "authenticator not set.");
      return CompletableFuture.completedFuture(false);
    }
    
    try
    {
      // The whole client setup runs inside doPrivileged, so checked exceptions come back wrapped
      // in PrivilegedActionException and are unwrapped at the bottom of the method.
      return (CompletableFuture<?>)AccessController.doPrivileged((PrivilegedExceptionAction<?>)() -> {
        try
        {
          setStatusMessage(lex.getText("transport.connecting"));
          
          if (client != null)
          {
            // if this happens there's a bug somewhere
            log.config("Connect called while mqtt client is not null, should never happen.");
            // Disconnecting before dropping the reference keeps two clients from holding broker
            // connections at once; later events from the old client fail the identity check in
            // onDisconnected.
            client.disconnect();
            client = null;
          }
      
          Map<String, String> connectionInfo = authenticator.getConnectionInfo(getConnectionInfoName());
      
          if (connectionInfo.isEmpty())
          {
            setStatusMessage(lex.getText("transport.noConnectionInfo"));
            // Missing connection info is treated as temporary: a retry is scheduled and the caller
            // gets false instead of an exception.
            reconnectFuture = executor.schedule(
                this::connect,
                getConnectRetryInterval().getMillis(),
                TimeUnit.MILLISECONDS);
            return CompletableFuture.completedFuture(false);
          }

          if (!validateConnectionInfo(connectionInfo))
          {
            setStatusMessage(lex.getText("transport.badConnectionInfo"));
            reconnectFuture = executor.schedule(
                this::connect,
                getConnectRetryInterval().getMillis(),
                TimeUnit.MILLISECONDS);
            return CompletableFuture.completedFuture(false);
          }

          // The clientId is passed both to parseHostString and as the MQTT client identifier. The
          // listeners are attached before build, so every later connect and disconnect reaches
          // this object, including ones done by HiveMQ's own reconnect.
          Mqtt5ClientBuilder clientBuilder = ((Mqtt5ClientBuilder)parseHostString(Mqtt5Client.builder(),
              connectionInfo.get("hostName"),
              connectionInfo.get("clientId")))
              .identifier(connectionInfo.get("clientId"))
              .addConnectedListener(this::onConnected)
              .addDisconnectedListener(this::onDisconnected);

          if (getAutomaticReconnect())
          {
            // When this is on, HiveMQ reconnects by itself, and onDisconnected skips its own
            // rescheduling.
            clientBuilder = clientBuilder.automaticReconnectWithDefaultConfig();
          }

          client = clientBuilder.buildAsync();
          
          // Session expiry goes from milliseconds to whole seconds. The 14-day default of
          // 1,209,600,000 ms becomes 1,209,600 s, and the property's maximum, 0xFFFFFFFF * 1000
          // ms, becomes 4,294,967,295 s, the largest value MQTT 5's four-byte field holds.
          Mqtt5ConnectBuilder connectBuilder = Mqtt5Connect.builder()
              .cleanStart(getCleanStart())
              .keepAlive((int)getKeepAliveInterval().getSeconds())
              .sessionExpiryInterval(getSessionExpiryInterval().getMillis() / 1_000);

          Mqtt5SimpleAuthBuilder.Nested.Complete<? extends Mqtt5ConnectBuilder> authBuilder = null;

          // The "id" entry becomes the username, and "token" below becomes the UTF-8 password.
          String user = connectionInfo.get("id");
          if (user != null && !user.isEmpty())
          {
            authBuilder = connectBuilder.simpleAuth()
                .username(user);
          }

          String password = connectionInfo.get("token");
          if (password != null && !password.isEmpty())
          {
            if (authBuilder == null)
            {
              // With a token but no id, an empty username is set so both cases share the same
              // Complete-stage builder that password is called on.
              authBuilder = connectBuilder.simpleAuth()
                  .username("");
            }
            authBuilder = authBuilder.password(password.getBytes(StandardCharsets.UTF_8));
          }
          
          // Simple auth is attached only when at least one of id or token is non-empty; otherwise
          // CONNECT carries no credentials.
          if (authBuilder != null)
          {
            authBuilder.applySimpleAuth();
          }

          // The QoS ordinal is passed straight to MqttQos.fromCode, which works because the enum's
          // ordinals 0 to 2 match MQTT's QoS codes. The broker waits 30 seconds after an
          // unexpected loss before publishing the will.
          if (getEnableLwt())
          {
            connectBuilder.willPublish()
                .topic(getTopicForLwt())
                .retain(getRetainedForLwt())
                .qos(MqttQos.fromCode(getQosForLwt().getOrdinal()))
                .payload(getMessageForLwt().getBytes(StandardCharsets.UTF_8))
                .contentType("text/plain")
                .delayInterval(30L)
                .applyWillPublish();
          }

          return client.connect(connectBuilder.build())
              .whenComplete((connAck, err) -> {
                // connAck is only read when err is null, since the pair holds either a result or
                // an error.
                if (err != null || connAck.getReasonCode().isError())
                {
                  if (err != null)
                  {
                    log.log(Level.INFO, "failed to connect: " + err.getMessage(),
                        log.isLoggable(Level.FINE) ? err : null);
                    setStatusMessage(lex.getText("transport.connectionFailure",
                        new Object[]{lex.getText("transport.exception")}));
                  }
                  else
                  {
                    log.info("failed to connect: " + connAck.getReasonCode().name());
                    setStatusMessage(lex.getText("transport.connectionFailure",
                        new Object[]{connAck.getReasonString()}));
                  }
              
                  // attempt to disconnect, there could be some internal retry
                  // causing it to try again
                  client.disconnect();
                  client = null;
                  // The client is torn down and discarded before the retry, so the retry's connect
                  // starts from a null client.
                  reconnectFuture = executor.schedule(
                      this::connect,
                      getConnectRetryInterval().getMillis(),
                      TimeUnit.MILLISECONDS);
                }
                // The flag set below is read and cleared by onDisconnected. Only the first loss
                // after a successful connect reconnects at once; later losses wait the retry
                // interval until a connect succeeds again.
                if (isConnected())
                {
                  // if we are really connected we want to reconnect using the manual strategy
                  // the HiveMQ client has it's own reconnect strategy
                  immediateReconnect = true;
                  setStatusMessage(lex.getText("transport.connected"));
                }
                // Runs on both success and failure, after the status message above has been set.
                updateStatus();
              });
        }
        catch (AsyncRuntimeException | IllegalStateException ex)
        {
          // Covers exceptions thrown synchronously while building or starting the client. The
          // retry is scheduled before cleanup, and the returned future fails with the same
          // exception.
          log.log(Level.WARNING, "MQTT v5 transport failed to connect", ex);
          reconnectFuture = executor.schedule(
              this::connect,
              getConnectRetryInterval().getMillis(),
              TimeUnit.MILLISECONDS);
          if (client != null)
          {
            client.disconnect();
            client = null;
          }
          setStatusMessage(lex.getText("transport.connectionFailure",
              new Object[]{ex.getMessage()}));
          CompletableFuture<Void> future = new CompletableFuture<>();
          future.completeExceptionally(ex);
          return future;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // Checked exceptions from the privileged block are passed to the caller through the returned
      // future instead of being thrown.
      CompletableFuture<Void> future = new CompletableFuture<>();
      future.completeExceptionally(e.getException());
      return future;
    }
  }
  
  @Override
  public boolean disconnect()
  {
    // The pending retry is cancelled first so a scheduled connect cannot build a new client after
    // this disconnect.
    if (reconnectFuture != null)
    {
      reconnectFuture.cancel(true);
      reconnectFuture = null;
    }

    if (client != null)
    {
      client.disconnect();
    }
    // The field is cleared even when it was already null, and the method always reports true.
    client = null;
    setStatusMessage(lex.getText("transport.disconnected"));
    return true;
  }

//////////////////////////////////////////////////////////////////////////
// Send/Receive Messages
//////////////////////////////////////////////////////////////////////////

  @Override
  public void setupInboundMessaging()
  {
    // lookup the handler by type name so we don't have to bring in the dep on transport type
    BAbstractCloudLinkHandlerFactory factory =
        (BAbstractCloudLinkHandlerFactory)((BCloudConnectionService)getConnectionService()
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
        .getMessageHandlerFactory(getTransportType()).orElseThrow(
            () -> new IllegalStateException("Unable to locate message handler factory."));
    // Both lookups above throw IllegalStateException when the service or factory is missing,
    // leaving these fields unset; messageArrived checks the two getters for null but not the
    // logger.
    keyGetter = (IGetMessageKey<Mqtt5Message>)factory.getMessageKeyHandler();
    correlationIdGetter = (IGetMessageKey<Mqtt5Message>)factory.getMessageCorrelationIdHandler();
    messageLogger = factory.getMessageLogger();
  }

  @Override
  public String getTransportType()
  {
    // This string is also the key setupInboundMessaging uses to find the message handler factory.
    return "MQTT5";
  }
  
  @Override
  public void send(MessageWrapper<? extends IMessage> payload) throws IOException
  {
    // Not being connected is reported as a checked IOException; a wrong message type is an
    // unchecked IllegalArgumentException.
    if (!canSend())
    {
      throw new IOException("MQTT v5 transport not connected");
    }
    if (!(payload.getMessage() instanceof Mqtt5Message))
    {
      throw new IllegalArgumentException("Invalid message type for MQTT v5 transport "
          + payload.getMessage().getClass().getName());
    }

    try
    {
      // publish is asynchronous, so send returns once the publish is started. The outcome reaches
      // the caller only through the payload's transport future.
      AccessController.doPrivileged((PrivilegedExceptionAction<?>)() -> {
        Mqtt5Message message = (Mqtt5Message)payload.getMessage();
        client.publish(message.getPublish())
            .whenComplete((resp, err) -> {
          if (err != null)
          {
            payload.getTransportFuture().completeExceptionally(err);
          }
          else
          {
            // A successful publish result is wrapped in an Mqtt5Response for the transport future.
            payload.getTransportFuture().complete(new Mqtt5Response(resp));
          }
        });

        return null;
      });
    }
    catch (PrivilegedActionException e)
    {
      // Exceptions from the privileged block complete the transport future instead of propagating
      // out of send.
      Exception inner = e.getException();
      payload.getTransportFuture().completeExceptionally(inner);
    }
  }

//////////////////////////////////////////////////////////////////////////
// MQTT Client Wrapper
//////////////////////////////////////////////////////////////////////////

  public void messageArrived(Mqtt5Publish mqttMessage)
  {
    log.finer(() -> String.format("MQTT 5 transport received "
        + "inbound message. topic=%s", mqttMessage.getTopic()));
    Mqtt5Message message = new Mqtt5Message(mqttMessage);
    // The logger sees every inbound message before any dispatch, including messages with no
    // matching callback.
    messageLogger.accept(message);

    if (correlationIdGetter == null)
    {
      log.config("CloudLink MQTT 5 Message received when correlationIdGetter is null");
    }
    else
    {
      // A message can satisfy a correlation callback and still go on to the key callbacks below;
      // the two paths are independent.
      String correlationId = correlationIdGetter.getKey(message);
      if (correlationId != null && !correlationId.isEmpty())
      {
        if (messageResponseCallbacks.containsKey(correlationId))
        {
          messageResponseCallbacks.get(correlationId).onMessage(message);
          // Correlation callbacks are one-shot. If onMessage throws, the entry is not removed and
          // the key dispatch below does not run.
          messageResponseCallbacks.remove(correlationId);
        }
        else
        {
          log.fine(() -> String.format("Message with correlation id [%s] "
              + "received which has no pending callback.", correlationId));
        }
      }
    }

    if (keyGetter == null)
    {
      log.config("CloudLink MQTT 5 Message received when keyGetter is null");
      return;
    }

    String key = keyGetter.getKey(message);
    if (!messageCallbacks.containsKey(key))
    {
      log.finest(() -> String.format("Message with key [%s] "
          + "received which has no callbacks registered.", key));
      return;
    }

    // All callbacks under the key run in list order on the calling thread; an exception in one
    // stops those after it.
    for (IMessageCallback messageCallback : messageCallbacks.get(key))
    {
      messageCallback.onMessage(message);
    }
  }

  // Subscription acknowledgements arrive later, so connect callbacks run without waiting for
  // SUBACK.
  public void onConnected(MqttClientConnectedContext context)
  {
    log.finer("in onConnected");
    List<Map.Entry<String, Integer>> subscriptionList;
    synchronized (subscriptions)
    {
      // The map is copied under its lock so the network send does not hold the lock. The copy also
      // fixes one order, used both to build the request and to match reason codes by index.
      subscriptionList = new ArrayList<>(new HashMap<>(subscriptions).entrySet());
    }
    if (!subscriptionList.isEmpty())
    {
      // Every stored topic goes in one SUBSCRIBE with its stored QoS, so topics added while
      // disconnected are subscribed on each (re)connect.
      client.subscribeWith()
          .addSubscriptions(subscriptionList.stream()
              .map(e -> Mqtt5Subscription.builder()
                  .topicFilter(e.getKey())
                  .qos(MqttQos.fromCode(e.getValue())).build()))
          .callback(this::messageArrived).send()
          .whenComplete((ack, err) -> {
            if (err != null)
            {
              log.log(Level.INFO, "error on subscribe",
                  log.isLoggable(Level.FINE) ? err : null);
            }
            else
            {
              ack.getReasonString().ifPresent(r -> log.info(r.toString()));
              List<Mqtt5SubAckReasonCode> codes = ack.getReasonCodes();
              // Reason codes are matched to topics by position, in the order of the snapshot
              // list used to build the subscribe request above.
              boolean error = false;
              // For a snapshot [a, b] and codes [granted, error], this logs topic b and sets
              // error, which produces the summary message below.
              for (int lcv = 0; lcv < codes.size(); lcv++)
              {
                if (codes.get(lcv).isError())
                {
                  error = true;
                  log.config(String.format("error subscribing %s, %s",
                      subscriptionList.get(lcv).getKey(), codes.get(lcv).toString()));
                }
              }
              if (error)
              {
                log.info("an error occurred with one or more subscriptions "
                    + ack.getReasonString().map(r -> r.toString()).orElse(""));
              }
            }
          });
    }
    // This duplicates the status set by connect's completion stage, so the status is also right
    // after HiveMQ's own reconnects.
    setStatusMessage(lex.getText("transport.connected"));
    for (IConnectionCallback cc : connectCallbacks)
    {
      cc.onConnect();
    }
    log.config(() -> String.format("MQTT transport connected with instance %s", client));
  }

  public void onDisconnected(MqttClientDisconnectedContext context)
  {
    // The field is read once so the checks below compare against one value even if connect or
    // disconnect replaces it meanwhile.
    Mqtt5AsyncClient current = client;
    // Connection configs are compared by identity. Events from a discarded client, or that arrive
    // after disconnect or a failed connect nulled the field, are ignored, so they schedule
    // nothing.
    if (current == null || context.getClientConfig().getConnectionConfig().map(c ->
        c != current.getConfig().getConnectionConfig().orElse(null)).orElse(true))
    {
      // this is not the current client being disconnected
      log.log(Level.FINE, "onDisconnected called by client that is not the current client",
          context.getCause());
      return;
    }
    setStatusMessage(lex.getText("transport.connectionLost",
        new Object[]{context.getCause()}));
    for (IConnectionCallback cc : connectCallbacks)
    {
      cc.onDisconnect();
    }
    // With automatic reconnect on, only the status and callbacks are updated; HiveMQ handles the
    // retry.
    if (!getAutomaticReconnect())
    {
      if (immediateReconnect)
      {
        log.log(Level.INFO, "CloudLink MQTT client [" + client
                + "] lost connection. Attempting to reconnect.",
            context.getCause());
        immediateReconnect = false;
        try
        {
          // client is still set here, so connect disconnects and discards it before building a new
          // one. The catch only sees unchecked exceptions that connect does not turn into a
          // future.
          connect();
        }
        catch (Exception e)
        {
          log.log(Level.WARNING, String.format("CloudLink MQTT client [%s] "
              + "reconnect failure, scheduling retry.", client), context.getCause());
          // A retry is scheduled only when none is pending, so repeated failures do not stack
          // scheduled connects.
          if (reconnectFuture == null || reconnectFuture.isDone())
          {
            reconnectFuture = executor.schedule(
                this::connect,
                getConnectRetryInterval().getMillis(),
                TimeUnit.MILLISECONDS);
          }
        }
      }
      else
      {
        log.log(Level.INFO, "CloudLink MQTT client [" + client + "] lost connection. "
            + "Scheduling reconnect", context.getCause());
        // Same guard as above: an outstanding scheduled connect is left in place instead of being
        // duplicated.
        if (reconnectFuture == null || reconnectFuture.isDone())
        {
          reconnectFuture = executor.schedule(
              this::connect,
              getConnectRetryInterval().getMillis(),
              TimeUnit.MILLISECONDS);
        }
      }
    }
  }

  // Stores the topic even without a client, so onConnected can subscribe it later.
  public void addSubscription(String topic, int qos)
  {
    // this is so we can prevent multiple subscription messages from being sent
    // if the subscription is called when an existing subscription exists
    Integer previous;
    synchronized (subscriptions)
    {
      previous = subscriptions.put(topic, qos);
    }
    // addSubscription("t", 1) twice sends once, because the second put returns 1. A following
    // addSubscription("t", 2) sends again with the new QoS.
    if (!Objects.equals(previous, qos)
        && client != null)
    {
      client.subscribeWith().topicFilter(topic)
          .qos(MqttQos.fromCode(qos))
          .callback(this::messageArrived).send()
          .whenComplete((ack, err) -> {
            if (err != null)
            {
              log.log(Level.INFO, "unable to subscribe to topic " + topic,
                  log.isLoggable(Level.FINE) ? err : null);
            }
            else
            {
              // The request has a single topic filter, so reason code 0 is its only result.
              if (ack.getReasonCodes().get(0).isError())
              {
                log.info("unable to subscribe to topic " + topic
                    + ", " + ack.getReasonString().map(r -> r.toString()).orElse(""));
              }
              else
              {
                log.config("subscribed to topic " + topic);
              }
            }
          });
    }
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Actions
  //////////////////////////////////////////////////////////////////////////

  /**
   * Test Send.
   */
  public void doTestSend()
  {
    // Builds a JSON telemetry sample stamped with the current time and sends it on the "telemetry"
    // topic.
    log.info("calling doTestSend");
    String payload = String.format("{\"timeStamp\": \"%s\",\"points\":{\"numericWritable1\": 5.0}}",
        BAbsTime.now().encodeToString());

    Mqtt5Message msg = new Mqtt5Message(
        "telemetry",
        payload.getBytes(StandardCharsets.UTF_8),
        Collections.emptyMap());

    MessageWrapper<Mqtt5Message> msgWrapper = new MessageWrapper<>(msg, new CompletableFuture<>());
    try
    {
      // The completion handler is attached before send so the outcome is logged whether it
      // completes immediately or later.
      msgWrapper.getMessageFuture().whenComplete((resp, err) -> {
        if (err != null)
        {
          log.log(Level.WARNING, "do test send got error", err);
        }
        else
        {
          log.info("doTestSend message delivered.");
        }
      });
      // Exceptions from send, including not being connected, are caught and logged, so the action
      // itself never throws.
      send(msgWrapper);
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Exception sending message:" + e, e);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Mqtt5AsyncClient client;
  
  // Maps an inbound message to the key used to look up messageCallbacks; set by
  // setupInboundMessaging.
  private IGetMessageKey<Mqtt5Message> keyGetter;
  
  // Extracts the correlation id matched against messageResponseCallbacks; set by
  // setupInboundMessaging.
  private IGetMessageKey<Mqtt5Message> correlationIdGetter;

  // Receives every inbound message in messageArrived; set by setupInboundMessaging.
  private Consumer<IMessage> messageLogger;
  
  // Most recently scheduled connect retry; each schedule replaces it, and disconnect cancels and
  // clears it.
  private ScheduledFuture<?> reconnectFuture;

  // Topic to QoS for every requested subscription, guarded by its own monitor. This class only
  // adds or updates entries, never removes them.
  private final Map<String, Integer> subscriptions = new HashMap<>();

  // Set after a successful CONNACK and cleared when onDisconnected uses it for one immediate
  // reconnect.
  private boolean immediateReconnect;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("cloudLink.transport.mqtt5");

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  
  private static final String THREAD_NAME = "cloudLink.transport.mqtt5";

}
