/*
 * Connects to an IoT hub over AMQP 1.0, sends device events to it and routes the messages it
 * pushes back. connect() stores a fresh future as the connecting token and runs open() on the
 * transport's executor. open() builds the connection from the authenticator's connection
 * information, opens a sender and a receiver, and then starts a receive thread that feeds
 * messageArrived(). disconnect() and onDisconnected() clear the shared connection and sender
 * fields, and lost or failed connections are retried through scheduleConnect().
 * setupInboundMessaging() must run before deliveries are handled, because messageArrived() uses
 * the key getters and logger it sets.
 */
package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.crypto.core.io.CoreClientTrustManager;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.nre.util.NamedThreadFactory;

import java.io.IOException;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.qpid.protonj2.client.Client;
import org.apache.qpid.protonj2.client.Connection;
import org.apache.qpid.protonj2.client.ConnectionOptions;
import org.apache.qpid.protonj2.client.Delivery;
import org.apache.qpid.protonj2.client.DisconnectionEvent;
import org.apache.qpid.protonj2.client.Receiver;
import org.apache.qpid.protonj2.client.Sender;
import org.apache.qpid.protonj2.client.exceptions.ClientException;

/**
 * A transport for AMQP 1.0 connectivity to an IoT hub. The authenticator's connection information
 * names the hub ({@code hostName}: {@code amqps://host[:port]}, {@code amqp://host:port}, or a bare
 * host for TLS on port 5671) and the SASL user and password ({@code id}, {@code token}). Messages go
 * to the device's events address and come in from its device-bound address, both named after the
 * device ({@code clientId}, else the connection information's {@code id}, else the authenticator's
 * system id).
 */
@NiagaraType
public class BAmqpTransport extends BAbstractConnectedTransport
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAmqpTransport.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }

  @Override
  public String getTransportType()
  {
    return CloudLinkConstants.CLOUD_LINK_TRANSPORT_AMQP;
  }

  @Override
  protected String getThreadName()
  {
    return THREAD_NAME;
  }

  @Override
  protected Object getClient()
  {
    return connection;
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
    return connection != null;
  }

  /**
   * Opens the connection and its links on the transport's thread. Without connection information,
   * or when the hub cannot be reached, a new attempt follows after connectRetryInterval.
   */
  @Override
  public CompletableFuture<?> connect()
  {
    // A transport that is not operational, or has no authenticator, completes with false at once
    // without touching the connecting token, so an attempt already running goes on.
    if (!isOperational())
    {
      log.config("CloudLink AMQP transport is not operational - see status, aborting connect.");
      return CompletableFuture.completedFuture(false);
    }
    if (authenticator == null)
    {
      log.config("CloudLink AMQP transport unable to connect - authenticator not set.");
      return CompletableFuture.completedFuture(false);
    }
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    // Each attempt gets its own future, kept as the connecting token; open() compares against it
    // so that a later connect or a disconnect drops this attempt.
    connecting = future;
    // Opening blocks on the library's futures, so it runs on the executor rather than on the
    // caller's thread.
    executor.execute(() -> open(future));
    return future;
  }

  private void open(CompletableFuture<Boolean> future)
  {
    Connection opened = null;
    try
    {
      // A newer connect or a disconnect replaced the token before this task ran, so it gives up
      // without touching status or fields.
      if (connecting != future)
      {
        future.complete(false);
        return;
      }
      setStatusMessage(lex.getText("transport.connecting"));
      if (connection != null)
      {
        log.config("Connect called while AMQP connection is open, should never happen.");
        disconnect();
        // disconnect() clears the token, so it is put back to let this attempt go on.
        connecting = future;
      }
      Map<String, String> connectionInfo = authenticator.getConnectionInfo(getConnectionInfoName());
      // Missing connection information and information without hostName get different status
      // texts; both retry after the interval, but only while this attempt is still current.
      if (connectionInfo.isEmpty() || connectionInfo.get("hostName") == null)
      {
        setStatusMessage(lex.getText(connectionInfo.isEmpty() ? "transport.noConnectionInfo" : "transport.badConnectionInfo"));
        if (connecting == future)
        {
          scheduleConnect();
        }
        future.complete(false);
        return;
      }
      String hostName = connectionInfo.get("hostName");
      URI uri = URI.create(hostName.contains("://") ? hostName : "amqps://" + hostName);
      boolean tls = "amqps".equals(uri.getScheme());
      // The device name falls back from clientId to id to the system id; the inner default is
      // evaluated eagerly, so getSystemId() is called even when clientId is present.
      String device = connectionInfo.getOrDefault("clientId", connectionInfo.getOrDefault("id", authenticator.getSystemId()));
      // The SASL user and password are the id and token entries, and a lost connection is reported
      // to onDisconnected().
      ConnectionOptions options = new ConnectionOptions()
        .user(connectionInfo.get("id"))
        .password(connectionInfo.get("token"))
        .disconnectedHandler(this::onDisconnected);
      if (tls)
      {
        options.sslOptions().sslEnabled(true).sslContextOverride(makeSslContext());
      }
      // The client is created on the first connect and reused afterwards; the port is the URI's
      // own, else 5671 with TLS, else 5672.
      Connection c = AccessController.doPrivileged((PrivilegedExceptionAction<Connection>)() ->
      {
        if (client == null)
        {
          client = Client.create();
        }
        return client.connect(uri.getHost(), uri.getPort() > -1 ? uri.getPort() : tls ? AMQPS_PORT : AMQP_PORT, options);
      });
      // Kept so that the catch block can close a connection that failed while its links were
      // opening.
      opened = c;
      // The connection and both links must be open before they are published; get() throws
      // ExecutionException, whose cause the catch block reports.
      c.openFuture().get();
      Sender s = c.openSender(DEVICES + device + EVENTS);
      Receiver receiver = c.openReceiver(DEVICES + device + DEVICE_BOUND);
      s.openFuture().get();
      receiver.openFuture().get();
      sender = s;
      // isConnected() turns true only with this write, after both links are open.
      connection = c;
      if (connecting != future)
      {
        // A disconnect came while this attempt was opening.
        if (connection == c)
        {
          connection = null;
          sender = null;
        }
        c.closeAsync();
        future.complete(false);
        return;
      }
      // Each connection gets its own receive thread, which ends once connection no longer refers
      // to c.
      receiveThreads.newThread(() -> receive(c, receiver)).start();
      // After a successful connect, the first loss reconnects at once.
      immediateReconnect = true;
      setStatusMessage(lex.getText("transport.connected"));
      // Callbacks run on the executor thread after the status shows connected.
      for (IConnectionCallback cc : connectCallbacks)
      {
        cc.onConnect();
      }
      log.config(() -> String.format("AMQP transport connected to %s:%d", uri.getHost(), uri.getPort()));
      future.complete(true);
    }
    catch (Exception ex)
    {
      // Failures from the futures arrive wrapped, so the cause is what gets logged and shown; its
      // stack trace is logged only at FINE.
      Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
      log.log(Level.INFO, "failed to connect: " + cause, log.isLoggable(Level.FINE) ? cause : null);
      if (opened != null)
      {
        opened.closeAsync();
      }
      setStatusMessage(lex.getText("transport.connectionFailure", new Object[]{ cause.getMessage() }));
      // Only the current attempt schedules a retry, so an attempt dropped by disconnect() does not
      // start connecting again.
      if (connecting == future)
      {
        scheduleConnect();
      }
      future.completeExceptionally(cause);
    }
    finally
    {
      // Runs on every path, including the early returns, so the status always reflects the
      // outcome.
      updateStatus();
    }
  }

  @Override
  public boolean disconnect()
  {
    // A pending retry is cancelled and an attempt in progress is dropped first so that neither
    // can open a new connection after this disconnect.
    connecting = null;
    if (reconnectFuture != null)
    {
      reconnectFuture.cancel(false);
      reconnectFuture = null;
    }
    Connection c = connection;
    // Fields are cleared before closing, so if the close reports a disconnection, onDisconnected()
    // finds c is no longer current and does not reconnect.
    connection = null;
    sender = null;
    if (c != null)
    {
      c.closeAsync();
    }
    setStatusMessage(lex.getText("transport.disconnected"));
    return true;
  }

  /**
   * A lost connection reconnects at once the first time after a connect, later ones after
   * connectRetryInterval.
   */
  private void onDisconnected(Connection c, DisconnectionEvent event)
  {
    // Events for a connection that was replaced or already disconnected are ignored.
    if (c != connection)
    {
      log.fine("onDisconnected called for a connection that is not the current one");
      return;
    }
    connection = null;
    sender = null;
    setStatusMessage(lex.getText("transport.connectionLost", new Object[]{ event.failureCause() }));
    for (IConnectionCallback cc : connectCallbacks)
    {
      cc.onDisconnect();
    }
    updateStatus();
    if (immediateReconnect)
    {
      log.log(Level.INFO, "CloudLink AMQP transport lost connection. Attempting to reconnect.", event.failureCause());
      // The immediate attempt clears the flag, and only a successful open sets it again, so a
      // failed reconnect falls back to open()'s scheduled retries.
      immediateReconnect = false;
      connect();
    }
    else
    {
      log.log(Level.INFO, "CloudLink AMQP transport lost connection. Scheduling reconnect", event.failureCause());
      scheduleConnect();
    }
  }

  private void scheduleConnect()
  {
    // At most one retry is pending; while a scheduled retry has not yet run, further failures
    // schedule nothing more.
    if (reconnectFuture == null || reconnectFuture.isDone())
    {
      reconnectFuture = executor.schedule(this::connect, getConnectRetryInterval().getMillis(), TimeUnit.MILLISECONDS);
    }
  }

  /**
   * TLS over the station's system and user trust stores.
   */
  private SSLContext makeSslContext()
    throws Exception
  {
    // The protocol name is the display tag of the configured SSL protocol; only a trust manager is
    // passed to init, so the key managers and random source are left to their defaults.
    SSLContext context = SSLContext.getInstance(getSslProtocol().getDisplayTag(null));
    context.init(null, new TrustManager[]{ CoreClientTrustManager.make(CoreCryptoManager.get(), () -> null) }, null);
    return context;
  }

//////////////////////////////////////////////////////////////////////////
// Send/Receive Messages
//////////////////////////////////////////////////////////////////////////

  @Override
  public void setupInboundMessaging()
  {
    // A missing service or factory throws IllegalStateException; the casts to the AMQP key getters
    // are unchecked.
    BAbstractCloudLinkHandlerFactory factory = getConnectionService()
      .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
      .getMessageHandlerFactory(getTransportType())
      .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    keyGetter = (IGetMessageKey<AmqpMessage>)factory.getMessageKeyHandler();
    correlationIdGetter = (IGetMessageKey<AmqpMessage>)factory.getMessageCorrelationIdHandler();
    messageLogger = factory.getMessageLogger();
  }

  /**
   * Sends the message to the device's events address; the transport future completes once the hub
   * accepted it.
   */
  @Override
  public void send(MessageWrapper<? extends IMessage> wrapper)
    throws IOException
  {
    // The sender is read once, so a concurrent disconnect that clears the field cannot change it
    // between the check and the send.
    Sender s = sender;
    if (!canSend() || s == null)
    {
      throw new IOException("AMQP transport not connected");
    }
    if (!(wrapper.getMessage() instanceof AmqpMessage))
    {
      throw new IllegalArgumentException("Invalid message type for AMQP transport " + wrapper.getMessage().getClass().getName());
    }
    AmqpMessage message = (AmqpMessage)wrapper.getMessage();
    try
    {
      // Blocks the caller until the hub accepts the message or the default message timeout passes;
      // a checked failure from the library fails the transport future instead of being thrown.
      AccessController.doPrivileged((PrivilegedExceptionAction<?>)() ->
        s.send(message.toMessage()).awaitAccepted(getDefaultMessageTimeout().getMillis(), TimeUnit.MILLISECONDS));
      // The response's payload is the payload of the message that was sent.
      wrapper.getTransportFuture().complete(message::getPayload);
    }
    catch (PrivilegedActionException e)
    {
      wrapper.getTransportFuture().completeExceptionally(e.getException());
    }
  }

  /**
   * Takes the deliveries of the connection's receiver until the connection closes.
   */
  private void receive(Connection c, Receiver receiver)
  {
    // Loops until a newer connection or a disconnect replaces c; a null delivery just loops again.
    while (connection == c)
    {
      try
      {
        Delivery delivery = receiver.receive();
        if (delivery != null)
        {
          messageArrived(new AmqpMessage(delivery.message()));
        }
      }
      catch (ClientException ex)
      {
        // A ClientException, such as from a closed receiver, ends this thread.
        log.log(Level.FINE, "AMQP receiver closed", ex);
        return;
      }
      catch (RuntimeException ex)
      {
        // A failure while handling one message is logged, and the loop goes on to the next.
        log.log(Level.WARNING, "AMQP inbound message failed", ex);
      }
    }
  }

  /**
   * Hands the message first to the callback waiting for its correlation id, then to the callbacks
   * of its key.
   */
  void messageArrived(AmqpMessage message)
  {
    log.finer(() -> "AMQP transport received inbound message " + message.getMetadata());
    messageLogger.accept(message);
    String correlationId = correlationIdGetter.getKey(message);
    // A correlated response is removed from the pending map, so it reaches its callback only once;
    // the message then still goes through key routing.
    if (correlationId != null && !correlationId.isEmpty())
    {
      IMessageCallback callback = messageResponseCallbacks.remove(correlationId);
      if (callback != null)
      {
        callback.onMessage(message);
      }
      else
      {
        log.fine(() -> String.format("Message with correlation id [%s] received which has no pending callback.", correlationId));
      }
    }
    String key = keyGetter.getKey(message);
    // A message without a key, or whose key has no registered callbacks, stops here.
    if (key == null || !messageCallbacks.containsKey(key))
    {
      log.finest(() -> String.format("Message with key [%s] received which has no callbacks registered.", key));
      return;
    }
    for (IMessageCallback messageCallback : messageCallbacks.get(key))
    {
      messageCallback.onMessage(message);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Client client;
  /**
   * Volatile because the receive thread, send callers and disconnect handling read it on threads
   * other than the one that writes it.
   */
  private volatile Connection connection;
  private volatile Sender sender;
  private IGetMessageKey<AmqpMessage> keyGetter;
  private IGetMessageKey<AmqpMessage> correlationIdGetter;
  private Consumer<IMessage> messageLogger;
  private ScheduledFuture<?> reconnectFuture;
  /**
   * Token of the current connect attempt; null after disconnect, which makes any running attempt
   * give up.
   */
  private volatile CompletableFuture<Boolean> connecting;
  /**
   * Set after a successful open and cleared by the immediate reconnect it allows.
   */
  private boolean immediateReconnect;

  private static final Logger log = Logger.getLogger("cloudLink.transport.amqp");
  private static final String THREAD_NAME = "cloudLink.transport.amqp";
  private static final ThreadFactory receiveThreads = new NamedThreadFactory(THREAD_NAME + ".receive");

  private static final String DEVICES = "/devices/";
  private static final String EVENTS = "/messages/events";
  private static final String DEVICE_BOUND = "/messages/devicebound";
  private static final int AMQP_PORT = 5672;
  private static final int AMQPS_PORT = 5671;
}
