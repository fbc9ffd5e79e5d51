/*
 * Connects this Niagara component to an MQTT 3 broker through the HiveMQ async client, publishes
 * outbound messages and routes inbound publishes to registered callbacks. connect() reads
 * connection info from the authenticator and builds a client whose connected and disconnected
 * listeners are onConnected and onDisconnected; each failure schedules another connect on the
 * executor. onConnected replays the stored subscriptions and notifies the connection callbacks.
 * onDisconnected ignores events from stale clients and, unless the library's automatic reconnect
 * is on, reconnects at once or schedules a retry. setupInboundMessaging must run before publishes
 * arrive, because messageArrived uses the getters and the logger it assigns.
 */
package com.tridium.cloudLink.transport;

import com.hivemq.client.internal.util.AsyncRuntimeException;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientBuilder;
import com.hivemq.client.mqtt.mqtt3.message.auth.Mqtt3SimpleAuthBuilder;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3Connect;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectBuilder;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.client.mqtt.mqtt3.message.subscribe.Mqtt3Subscription;
import com.hivemq.client.mqtt.mqtt3.message.subscribe.suback.Mqtt3SubAckReturnCode;
import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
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

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The property and action annotations declare the cleanSession slot and the testSend action that
 * the members below implement; invoking testSend runs doTestSend.
 */
@NiagaraType
/**
 * Provides a Niagara-based MQTT v3 transport for CloudLink.
 */
@NiagaraProperty(
  name = "cleanSession",
  type = "boolean",
  defaultValue = "false"
)
@NiagaraAction(
  name = "testSend"
)
public class BMqtt3Transport
  extends BAbstractMqttTransport
{
/*-
 class BMqtt3Transport
 {
   properties
   {
     cleanSession: boolean = false;
   }
   actions
   {
     testSend();
   }
 }
 -*/

  /*-------------------------------------------------------------
   | Properties
   -------------------------------------------------------------*/
  /**
   * The clean session setting. Default is false.
   */
  public static final Property cleanSession = newProperty(0, false, null);

  /**
   * Read only in connect() when the CONNECT packet is built; false asks the broker to keep the
   * session, including its subscriptions and queued messages, across reconnects.
   */
  public boolean getCleanSession()
  {
    return getBoolean(cleanSession);
  }


  /**
   * Set the clean session setting.
   */
  public void setCleanSession(boolean v)
  {
    // A change takes effect only on the next connect, because nothing else reads this value.
    setBoolean(cleanSession, v, null);
  }


  public static final Action testSend = newAction(0, null);

  public void testSend()
  {
    invoke(testSend, null, null);
  }


  /**
   * Get the type.
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }


  /**
   * Returns this transport's type as its only service type.
   */
  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }


  @Override
  protected String getThreadName()
  {
    return "cloudLink.transport.mqtt3";
  }


  @Override
  protected Object getClient()
  {
    return client;
  }


  @Override
  protected Logger getLogger()
  {
    return log;
  }


  @Override
  public boolean isConnected()
  {
    // The null checks cover the time before connect() builds a client and the time after
    // disconnect() clears it.
    return (client != null) && (client.getState() != null) && client.getState().isConnected();
  }


  @Override
  public CompletableFuture<?> connect()
  {
    // Returns a completed false future rather than a failed one, and schedules no retry, so a
    // non-operational transport stays down until connect is called again.
    if (!isOperational())
    {
      log.config("CloudLink MQTT v3 transport is not operational - see status, aborting connect.");
      return CompletableFuture.completedFuture(false);
    }
    if (authenticator == null)
    {
      log.config("CloudLink MQTT v3 transport unable to connect - authenticator not set.");
      return CompletableFuture.completedFuture(false);
    }

    // Connect with the system's privileges.
    try
    {
      // Only AsyncRuntimeException and IllegalStateException are caught inside the action; any
      // other checked exception arrives wrapped and is unwrapped into a failed future at the outer
      // catch.
      return AccessController.doPrivileged((PrivilegedExceptionAction<CompletableFuture<?>>) () -> {
        try
        {
          setStatusMessage(lex.getText("transport.connecting"));

          // A leftover client is disconnected and dropped so only one client is current;
          // onDisconnected then ignores the old client's events because its configuration no
          // longer matches.
          if (client != null)
          {
            log.config("Connect called while mqtt client is not null, should never happen.");
            client.disconnect();
            client = null;
          }

          // An empty map means no connection info is available yet, so a retry is scheduled after
          // the retry interval, replacing any earlier reconnectFuture.
          Map<String, String> connectionInfo = authenticator.getConnectionInfo(getConnectionInfoName());
          if (connectionInfo.isEmpty())
          {
            setStatusMessage(lex.getText("transport.noConnectionInfo"));
            reconnectFuture = executor.schedule(this::connect, getConnectRetryInterval().getMillis(), TimeUnit.MILLISECONDS);
            return CompletableFuture.completedFuture(false);
          }

          if (!validateConnectionInfo(connectionInfo))
          {
            setStatusMessage(lex.getText("transport.badConnectionInfo"));
            reconnectFuture = executor.schedule(this::connect, getConnectRetryInterval().getMillis(), TimeUnit.MILLISECONDS);
            return CompletableFuture.completedFuture(false);
          }

          // The client id serves both for host parsing and as the MQTT identifier. The listeners
          // are registered before buildAsync so that every connect and disconnect of this client
          // reaches this class.
          Mqtt3ClientBuilder clientBuilder =
            ((Mqtt3ClientBuilder)parseHostString(Mqtt3Client.builder(), connectionInfo.get("hostName"), connectionInfo.get("clientId")))
            .identifier(connectionInfo.get("clientId"))
            .addConnectedListener(this::onConnected)
            .addDisconnectedListener(this::onDisconnected);

          // With automatic reconnect the library reconnects by itself, and onDisconnected skips
          // its own retry logic.
          if (getAutomaticReconnect())
          {
            clientBuilder = clientBuilder.automaticReconnectWithDefaultConfig();
          }

          client = clientBuilder.buildAsync();

          // The keep-alive interval is passed in whole seconds.
          Mqtt3ConnectBuilder connectBuilder =
            Mqtt3Connect.builder()
              .cleanSession(getCleanSession())
              .keepAlive(getKeepAliveInterval().getSeconds());

          String user = connectionInfo.get("id");
          // Examples: id "dev1" with an empty token sends only a username; an empty id with token
          // "abc" sends username "" and that password; if both are empty, no credentials are sent.
          Mqtt3SimpleAuthBuilder.Nested.Complete<? extends Mqtt3ConnectBuilder> authBuilder = null;
          if ((user != null) && !user.isEmpty())
          {
            authBuilder = (Mqtt3SimpleAuthBuilder.Nested.Complete<? extends Mqtt3ConnectBuilder>) connectBuilder.simpleAuth().username(user);
          }

          String password = connectionInfo.get("token");
          if ((password != null) && !password.isEmpty())
          {
            if (authBuilder == null)
            {
              // MQTT 3.1.1 allows a password only together with a username, so an empty username
              // is supplied.
              authBuilder = (Mqtt3SimpleAuthBuilder.Nested.Complete<? extends Mqtt3ConnectBuilder>) connectBuilder.simpleAuth().username("");
            }
            authBuilder = authBuilder.password(password.getBytes(StandardCharsets.UTF_8));
          }

          if (authBuilder != null)
          {
            // applySimpleAuth attaches the credentials to connectBuilder; without this call they
            // would not be part of the CONNECT packet.
            authBuilder.applySimpleAuth();
          }

          if (getEnableLwt())
          {
            // The broker publishes this will message if the connection ends without a DISCONNECT;
            // the QoS enum's ordinal is taken as the MQTT QoS code.
            connectBuilder.willPublish().topic(getTopicForLwt()).retain(getRetainedForLwt())
              .qos(MqttQos.fromCode(getQosForLwt().getOrdinal()))
              .payload(getMessageForLwt().getBytes(StandardCharsets.UTF_8))
              .applyWillPublish();
          }

          // The returned future completes with the CONNACK. When err is set, connAck is null, and
          // the || operator never reads it.
          return client.connect(connectBuilder.build()).whenComplete((connAck, err) -> {
            if ((err != null) || connAck.getReturnCode().isError())
            {
              if (err != null)
              {
                log.log(Level.INFO, "failed to connect: " + err.getMessage(), log.isLoggable(Level.FINE) ? err : null);
                setStatusMessage(lex.getText("transport.connectionFailure",
                                             new Object[]{ lex.getText("transport.exception") }));
              }
              else
              {
                log.info("failed to connect: " + connAck.getReturnCode().name());
                setStatusMessage(lex.getText("transport.connectionFailure",
                                             new Object[]{ connAck.getReturnCode().name() }));
              }
              // The failed client is dropped before a retry is scheduled, so the retry's connect()
              // finds no leftover client.
              client.disconnect();
              client = null;
              reconnectFuture = executor.schedule(this::connect, getConnectRetryInterval().getMillis(),
                                                  TimeUnit.MILLISECONDS);
            }
            if (isConnected())
            {
              // Arming immediateReconnect lets the next connection loss reconnect at once instead
              // of waiting a full retry interval.
              immediateReconnect = true;
              setStatusMessage(lex.getText("transport.connected"));
            }
            updateStatus();
          });
        }
        catch (AsyncRuntimeException | IllegalStateException ex)
        {
          // Reached when building or starting the client throws synchronously; a retry is
          // scheduled and the caller gets a failed future.
          log.log(Level.WARNING, "MQTT v3 transport failed to connect", ex);
          reconnectFuture = executor.schedule(this::connect, getConnectRetryInterval().getMillis(), TimeUnit.MILLISECONDS);
          if (client != null)
          {
            client.disconnect();
            client = null;
          }
          setStatusMessage(lex.getText("transport.connectionFailure", new Object[]{ ex.getMessage() }));

          final CompletableFuture<Void> future = new CompletableFuture<>();
          future.completeExceptionally(ex);
          return future;
        }
      });
    }
    catch (PrivilegedActionException err)
    {
      final CompletableFuture<Void> future = new CompletableFuture<>();
      future.completeExceptionally(err.getException());
      return future;
    }
  }

  @Override
  public boolean disconnect()
  {
    // The pending retry is cancelled first so that a scheduled connect cannot build a new client
    // after this disconnect.
    if (reconnectFuture != null)
    {
      reconnectFuture.cancel(true);
      reconnectFuture = null;
    }
    if (client != null)
    {
      client.disconnect();
    }
    // Because client is null from here on, onDisconnected returns at its first check, and this
    // deliberate disconnect triggers no reconnect and no onDisconnect callbacks.
    client = null;
    setStatusMessage(lex.getText("transport.disconnected"));
    return true;
  }


  /**
   * Locate the message key, correlation id and message logging handlers used for inbound messages.
   */
  @Override
  public void setupInboundMessaging()
  {
    // Each orElseThrow throws IllegalStateException when the connection service or this transport
    // type's handler factory cannot be found.
    BAbstractCloudLinkHandlerFactory factory =
      (BAbstractCloudLinkHandlerFactory) ((BCloudConnectionService) getConnectionService()
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
        .getMessageHandlerFactory(getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    keyGetter = (IGetMessageKey<Mqtt3Message>) factory.getMessageKeyHandler();
    correlationIdGetter = (IGetMessageKey<Mqtt3Message>) factory.getMessageCorrelationIdHandler();
    messageLogger = factory.getMessageLogger();
  }


  @Override
  public String getTransportType()
  {
    return "MQTT3";
  }


  @Override
  public void send(MessageWrapper<? extends IMessage> payload)
    throws IOException
  {
    // A transport that is not connected throws a checked IOException, while a wrong message type
    // throws an unchecked IllegalArgumentException.
    if (!canSend())
    {
      throw new IOException("MQTT v3 transport not connected");
    }
    if (!(payload.getMessage() instanceof Mqtt3Message))
    {
      throw new IllegalArgumentException(
        "Invalid message type for MQTT v3 transport " + payload.getMessage().getClass().getName());
    }
    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<Object>) () -> {
          Mqtt3Message message = (Mqtt3Message) payload.getMessage();

          // The publish is asynchronous: send returns at once, and the transport future is later
          // completed with the broker response or the publish error.
          client.publish(message.getPublish()).whenComplete(
            (resp, err) -> {
              if (err != null)
              {
                payload.getTransportFuture().completeExceptionally(err);
              }
              else
              {
                payload.getTransportFuture().complete(new Mqtt3Response(resp));
              }
            });
          return null;
        });
    }
    catch (PrivilegedActionException e)
    {
      Exception inner = e.getException();
      // Only checked exceptions thrown inside the action reach here; they fail the transport
      // future instead of propagating to the caller.
      payload.getTransportFuture().completeExceptionally(inner);
    }
  }


  /**
   * Routing for MQTT messages arriving on this transport.
   *
   * @param mqttMessage Message received from MQTT subscription.
   */
  public void messageArrived(Mqtt3Publish mqttMessage)
  {
    log.finer(() -> String.format("MQTT 3 transport received inbound message. topic=%s", mqttMessage.getTopic()));

    // Copy MQTT data to generic message for routing by connection service.
    Mqtt3Message message = new Mqtt3Message(mqttMessage);

    // messageLogger is assigned only by setupInboundMessaging, so every inbound message is logged
    // before routing.
    messageLogger.accept(message);

    if (correlationIdGetter == null)
    {
      log.config("CloudLink MQTT 3 Message received when correlationIdGetter is null");
    }
    else
    {
      String correlationId = correlationIdGetter.getKey(message);
      if (correlationId != null)
      {
        // Null or empty correlation ids skip response matching; the message is then delivered only
        // to the key-based callbacks below.
        if (!correlationId.isEmpty())
        {
          if (messageResponseCallbacks.containsKey(correlationId))
          {
            // A message matching a pending response callback still goes on to key routing, so one
            // message can reach both kinds of callback.
            messageResponseCallbacks.get(correlationId).onMessage(message);

            // responses are one-time
            messageResponseCallbacks.remove(correlationId);
          }
          else
          {
            log.fine(() -> String.format("Message with correlation id [%s] received which has no pending callback.",
                                         correlationId));
          }
        }
      }
    }

    if (keyGetter == null)
    {
      log.config("CloudLink MQTT 3 Message received when keyGetter is null");
      return;
    }

    // Every callback registered under the key receives the message in list order, on the client's
    // callback thread.
    String key = keyGetter.getKey(message);
    if (messageCallbacks.containsKey(key))
    {
      for (IMessageCallback messageCallback : messageCallbacks.get(key))
      {
        messageCallback.onMessage(message);
      }
    }
    else
    {
      log.finest(() -> String.format("Message with key [%s] received which has no callbacks registered.", key));
    }
  }


  public void onConnected(MqttClientConnectedContext context)
  {
    log.finer("in onConnected");
    List<Map.Entry<String, Integer>> subscriptionList;
    synchronized (subscriptions)
    {
      // The map is copied under its lock so that the SUBSCRIBE is sent without holding the
      // monitor; the list also fixes the order used to match return codes.
      subscriptionList = new ArrayList<>(new HashMap<>(subscriptions).entrySet());
    }
    if (!subscriptionList.isEmpty())
    {
      // All stored topics are sent in one SUBSCRIBE on each connect, so subscriptions survive even
      // when the broker keeps no session.
      client.subscribeWith()
        .addSubscriptions(subscriptionList.stream()
                            .map(e -> Mqtt3Subscription.builder()
                              .topicFilter(e.getKey()).qos(MqttQos.fromCode(e.getValue())).build()))
        .callback(this::messageArrived).send().whenComplete((ack, err) -> {
        if (err != null)
        {
          log.log(Level.INFO, "error on subscribe", log.isLoggable(Level.FINE) ? err : null);
        }
        else
        {
          List<Mqtt3SubAckReturnCode> codes = ack.getReturnCodes();
          // Return codes are matched to entries by position. The lcv-th code is taken to belong to
          // the lcv-th entry of the snapshot list, the same order used to build the
          // subscribe request above.
          boolean error = false;
          for (int lcv = 0; lcv < codes.size(); lcv++)
          {
            if (codes.get(lcv).isError())
            {
              error = true;
              log.config("error subscribing " + subscriptionList.get(lcv).getKey());
            }
          }
          if (error)
          {
            log.info("an error occurred with one or more subscriptions");
          }
        }
      });
    }

    // The status update and onConnect callbacks run without waiting for the subscribe
    // acknowledgement.
    setStatusMessage(lex.getText("transport.connected"));
    for (IConnectionCallback cc : connectCallbacks)
    {
      cc.onConnect();
    }
    log.config(() -> String.format("MQTT transport connected with instance %s", client));
  }


  public void onDisconnected(MqttClientDisconnectedContext context)
  {
    // Determine if this was due to our current client, or a prior client.
    if ((client == null) || context.getClientConfig().getConnectionConfig().map(c -> (c != client.getConfig().getConnectionConfig().orElse(null))).orElse(true))
    {
      log.log(Level.FINE, "onDisconnected called by client that is not the current client", context.getCause());
      return;
    }
    setStatusMessage(lex.getText("transport.connectionLost", new Object[] { context.getCause() }));
    for (IConnectionCallback cc : connectCallbacks)
    {
      cc.onDisconnect();
    }
    // With automatic reconnect enabled, only the status and callbacks above are updated; the
    // library does the reconnect.
    if (!getAutomaticReconnect())
    {
      if (immediateReconnect)
      {
        log.log(Level.INFO, "CloudLink MQTT client [" + client + "] lost connection. Attempting to reconnect.",
                context.getCause());
        // Clearing the flag means the next loss waits for the retry interval unless a connect
        // succeeds first and re-arms it.
        immediateReconnect = false;
        try
        {
          // client is still the lost instance here, so connect() disconnects and replaces it
          // through its leftover-client branch; most failures are handled inside connect(), and
          // this catch sees only exceptions that escape it.
          connect();
        }
        catch (Exception e)
        {
          log.log(Level.WARNING,
                  String.format("CloudLink MQTT client [%s] reconnect failure, scheduling retry.", client),
                  context.getCause());
          // A retry is scheduled only when none is pending, so repeated losses do not stack up
          // connect attempts.
          if ((reconnectFuture == null) || reconnectFuture.isDone())
          {
            reconnectFuture =
              executor.schedule(this::connect, getConnectRetryInterval().getMillis(), TimeUnit.MILLISECONDS);
          }
        }
      }
      else
      {
        log.log(Level.INFO, "CloudLink MQTT client [" + client + "] lost connection. Scheduling reconnect",
                context.getCause());
        if ((reconnectFuture == null) || reconnectFuture.isDone())
        {
          reconnectFuture = executor.schedule(this::connect, getConnectRetryInterval().getMillis(), TimeUnit.MILLISECONDS);
        }
      }
    }
  }


  public void addSubscription(String topic, int qos)
  {
    Integer previous;
    synchronized (subscriptions)
    {
      // The topic is always recorded, so it is subscribed again on every later connect, even if
      // the immediate subscribe below fails.
      previous = subscriptions.put(topic, qos);
    }
    // A SUBSCRIBE is sent now only for a new topic or a changed QoS. Example: adding ("a",1) twice
    // sends once; adding ("a",1) and then ("a",0) subscribes again with QoS 0.
    if (!Objects.equals(previous, qos) && (client != null))
    {
      client.subscribeWith().topicFilter(topic).qos(MqttQos.fromCode(qos)).callback(this::messageArrived)
        .send().whenComplete((ack, err) -> {
        if (err != null)
        {
          log.log(Level.INFO, "unable to subscribe to topic " + topic, log.isLoggable(Level.FINE) ? err : null);
          return;
        }
        // The request holds exactly one topic filter, so the first return code is its result.
        if (ack.getReturnCodes().get(0).isError())
        {
          log.info("unable to subscribe to topic " + topic);
        }
        else
        {
          log.config("subscribed to topic " + topic);
        }
      });
    }
  }


  public void doTestSend()
  {
    log.info("calling doTestSend");
    // Builds a sample JSON payload stamped with the current time and publishes it to the
    // "telemetry" topic with the builder's default QoS.
    String msg = String.format(
        "{\"timeStamp\": \"%s\",\"points\":{\"numericWritable1\": 3.1}}", BAbsTime.now().encodeToString());
    Mqtt3Message message =
        new Mqtt3Message(
            Mqtt3Publish.builder().topic("telemetry").payload(msg.getBytes(StandardCharsets.UTF_8)).build());
    MessageWrapper<Mqtt3Message> msgWrapper = new MessageWrapper<>(message, new CompletableFuture<IMessageResponse>());
    try
    {
      msgWrapper
        .getMessageFuture()
        .whenComplete(
          (resp, err) -> {
            if (err != null)
            {
              log.log(Level.WARNING, "do test send got error", err);
            }
            else
            {
              log.info("doTestSend message delivered.");
            }
          });
      // If send throws, for instance when the transport is not connected, the exception is logged
      // in the catch below.
      send(msgWrapper);
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Exception sending message:" + e, e);
    }
  }




  /*-------------------------------------------------------------
   | Fields
   -------------------------------------------------------------*/

  private Mqtt3AsyncClient client;

  /**
   * Extracts the routing key used to look up messageCallbacks; assigned in setupInboundMessaging.
   */
  private IGetMessageKey<Mqtt3Message> keyGetter;
  /**
   * Extracts the id that matches an inbound reply to a one-time messageResponseCallbacks entry.
   */
  private IGetMessageKey<Mqtt3Message> correlationIdGetter;

  /**
   * Callback used to log inbound messages.
   */
  private Consumer<IMessage> messageLogger;
  /**
   * The pending retry, replaced each time one is scheduled and cancelled by disconnect.
   */
  private ScheduledFuture<?> reconnectFuture;
  /**
   * Topic filter to MQTT QoS code, replayed on every connect; guarded by its own monitor because
   * listener threads and callers both use it.
   */
  private final Map<String, Integer> subscriptions = new HashMap<>();
  /**
   * Set when a connect completes connected and cleared by the first immediate reconnect attempt.
   */
  private boolean immediateReconnect;

  private static final Logger log = Logger.getLogger("cloudLink.transport.mqtt3");

  public static final Type TYPE = Sys.loadType(BMqtt3Transport.class);

}
