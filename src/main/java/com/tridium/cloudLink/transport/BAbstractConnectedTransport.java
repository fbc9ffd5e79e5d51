package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.util.BCompletableFutureWrapper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
       name = "authenticatorId",
       type = "BString",
       defaultValue = "BString.DEFAULT",
       flags = 1
     ),
     @NiagaraProperty(
       name = "statusMessage",
       type = "String",
       flags = 259,
       defaultValue = "Disconnected"
     ),
     @NiagaraProperty(
       name = "connectionInfoName",
       type = "BString",
       defaultValue = "BString.make(\"IoTHub2\")",
       flags = 5
     ),
     @NiagaraProperty(
       name = "connectRetryInterval",
       type = "baja:RelTime",
       defaultValue = "BRelTime.makeSeconds(20)"
     ),
     @NiagaraProperty(
          name = "sslProtocol",
          type = "BTlsVersion",
          defaultValue = "BTlsVersion.TLSv1_2",
          flags = 5,
          facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
      )
  }
)
@NiagaraAction(name = "reconnect", returnType = "BCompletableFutureWrapper", flags = 256)
public abstract class BAbstractConnectedTransport
  extends BAbstractTransport
{

  // -------------------------------------------------------------------------
  // Properties
  // -------------------------------------------------------------------------
  
  //region /Fox/BAbstractConnectedTransport.authenticatorId
  /**
   * Slot for the {@code authenticatorId} property.
   * Id used to find matching authenticator from cloud connection.
   */
  public final static Property authenticatorId = newProperty(1, BString.DEFAULT, null);

  /**
   * Get the {@code authenticatorId} property.
   * Id used to find matching authenticator from cloud connection.
   * @see #authenticatorId
   */
  public String getAuthenticatorId() { return getString(authenticatorId); }

  /**
   * Set the {@code authenticatorId} property.
   * Id used to find matching authenticator from cloud connection.
   * @see #authenticatorId
   */
  public void setAuthenticatorId(String v) { setString(authenticatorId, v, null); }
  //endregion

  //region /Fox/BAbstractConnectedTransport.statusMessage
  /**
   * Slot for the {@code statusMessage} property.
   * Status of underlying connection.
   */
  public final static Property statusMessage = newProperty(259, "Disconnected", null);

  /**
   * Get the {@code statusMessage} property.
   * Status of underlying connection.
   * @see #statusMessage
   */
  public String getStatusMessage() { return getString(statusMessage); }

  /**
   * Set the {@code statusMessage} property.
   * Status of underlying connection.
   * @see #statusMessage
   */
  public void setStatusMessage(String v) { setString(statusMessage, v, null); }
  //endregion

  //region /Fox/BAbstractConnectedTransport.connectionInfoName
  /**
   * Slot for the {@code connectionInfoName} property.
   * Name of the connection info to load from.
   */
  public final static Property connectionInfoName = newProperty(5, BString.make("IoTHub2"), null);

  /**
   * Get the {@code connectionInfoName} property.
   * Name of the connection info to load from.
   * @see #connectionInfoName
   */
  public String getConnectionInfoName() { return getString(connectionInfoName); }

  /**
   * Set the {@code connectionInfoName} property.
   * Name of the connection info to load from.
   * @see #connectionInfoName
   */
  public void setConnectionInfoName(String v) { setString(connectionInfoName, v, null); }
  //endregion

  //region /Fox/BAbstractConnectedTransport.connectRetryInterval
  /**
   * Slot for the {@code connectRetryInterval} property.
   * Amount of time between connect retries.
   */
  public final static Property connectRetryInterval = newProperty(0, BRelTime.makeSeconds(20), null);

  /**
   * Get the {@code connectRetryInterval} property.
   * Amount of time between connect retries.
   * @see #connectRetryInterval
   */
  public BRelTime getConnectRetryInterval() { return (BRelTime)get(connectRetryInterval); }

  /**
   * Set the {@code connectRetryInterval} property.
   * Amount of time between connect retries.
   * @see #connectRetryInterval
   */
  public void setConnectRetryInterval(BRelTime v) { set(connectRetryInterval, v, null); }
  //endregion

  //region /Fox/BAbstractConnectedTransport.sslProtocol
  /**
   * Slot for the {@code sslProtocol} property
   * Indicates the TLS version to use
   * @see #sslProtocol
   */
  public final static Property sslProtocol = newProperty(5, BTlsVersion.TLSv1_2, BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

  /**
   * Get the property
   * @see #sslProtocol
   */
  public BTlsVersion getSslProtocol()
  {
    return (BTlsVersion) get(sslProtocol);
  }

  /**
   * Set the property
   *
   * @see #sslProtocol
   */
  public void setSslProtocol(BTlsVersion v)
  {
    set(sslProtocol, v, null);
  }
  //endregion
  // -------------------------------------------------------------------------
  // Actions
  // -------------------------------------------------------------------------

  //region /Fox/BAbstractConnectedTransport.reconnect()
  /**
   * Slot for the {@code reconnect} action.
   * Attempt to reconnect
   */
  public final static Action reconnect = newAction(256, null);

  /**
   * Invoke the {@code reconnect} action.
   * Attempt to reconnect
   * @see #reconnect
   */
  public BCompletableFutureWrapper reconnect() {return (BCompletableFutureWrapper)(Object)invoke(reconnect, null, null);}
  //endregion

  // -------------------------------------------------------------------------
  // Construct
  // -------------------------------------------------------------------------
  
  //region Type
  @Override
  public Type getType() { return TYPE; } 
  public final static Type TYPE = Sys.loadType(BAbstractConnectedTransport.class);
  //endregion

  // -------------------------------------------------------------------------
  // Abstract
  // -------------------------------------------------------------------------

  public abstract boolean isConnected();

  public abstract CompletableFuture<?> connect();

  public abstract boolean disconnect();

  public abstract void setupInboundMessaging();

  /**
   * Retrieve the name of the {@link java.lang.Thread} that actions for
   * this transport will be executed on.
   * @return this transport's thread name
   */
  protected abstract String getThreadName();

  /**
   * Retrieve the underlying transport client.
   * @return this transport's client.
   */
  protected abstract Object getClient();

  /**
   * Retrieve the logger owned by this transport instance. This logger is recommended
   * to be used by all logging when working with this transport, in order to delineate
   * between core CloudLink logging vs logging specific to this transport.
   * @return this transport's logger.
   */
  protected abstract Logger getLogger();

  // -------------------------------------------------------------------------
  // BAbstractTransport
  // -------------------------------------------------------------------------

  @Override
  protected void fwStarted()
  {
    super.fwStarted();

    // A missing connection service falls through orElse(true) and counts as a fatal fault. In that
    // case neither the authenticator nor inbound messaging is set up.
    if (getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(true)) { return; }
    initializeAuthenticator();
    setupInboundMessaging();
  }

  @Override
  protected void fwChanged(Property prop)
  {
    super.fwChanged(prop);

    // This uses the same guard as fwStarted. Changes made while not running, or with no usable
    // connection service, are ignored.
    if (!isRunning() || getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(true)) { return; }
    if (prop.equals(status))
    {
      // Connect only when the transport is enabled and not already connected. Disable only tears
      // down a live connection.
      if (!getStatus().isDisabled() && !isConnected())
      {
        connect().whenComplete((res, err) ->
        {
          if (err != null)
          {
            // The stack trace is attached only when FINE logging is on. Otherwise just the message
            // is logged.
            log.log(Level.WARNING, "unable to connect when transport enabled",
                            log.isLoggable(Level.FINE) ? err : null);
          }
        });
      } else if (getStatus().isDisabled() && isConnected())
      {
        disconnect();
      }
    } else if (prop.equals(authenticatorId))
    {
      // A new id only re-resolves the authenticator. No reconnect is started here.
      initializeAuthenticator();
    }
  }

  @Override
  public void descendantsStarted() throws Exception
  {
    // When this returns early, no executor is created and it stays null. stopped() checks for
    // that.
    if (getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(true)) { return; }

    // This is a single background thread, named by the subclass, for this transport's work.
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor(getThreadName(), 2, TimeUnit.MINUTES);
    // Connecting is deferred until the service reports ready. It then happens only if an
    // authenticator was found and the transport is operational.
    getConnectionService()
      .ifPresent(ccs -> ccs.registerForConnectionServiceReady(() ->
      {
        if (canConnect())
        {
          doReconnect();
        }
      }));
  }

  @Override
  public void stopped()
    throws Exception
  {
    super.stopped();

    // Disconnect first, then stop the executor. shutdownNow() interrupts any task still running on
    // it.
    disconnect();

    if (executor != null)
    {
      executor.shutdownNow();
    }
  }

  // -------------------------------------------------------------------------
  // Connecting/disconnecting
  // -------------------------------------------------------------------------

  public boolean canConnect()
  {
    // authenticator is null when no connection service exists or fwStarted returned early. In
    // either case connecting is refused.
    return authenticator != null && isOperational();
  }

  /**
   * Disconnect an existing client, then connect again.
   */
  public BCompletableFutureWrapper doReconnect()
  {
    try
    {
      // Only an existing client is disconnected. On first use connect() runs straight away.
      if (getClient() != null)
      {
        disconnect();
      }
      // Exceptions thrown synchronously by disconnect() or connect() land in the catch below. An
      // asynchronous failure surfaces through the returned future instead.
      return BCompletableFutureWrapper.make(connect());
    }
    catch (Exception ex)
    {
      getLogger().log(Level.WARNING, "reconnect failed", getLogger().isLoggable(Level.FINE) ? ex : null);
      // The status message becomes the exception's localized message, which may be null.
      setStatusMessage(ex.getLocalizedMessage());
      // Callers always get a future back, here already failed with the caught exception.
      CompletableFuture<Void> future = new CompletableFuture<>();
      future.completeExceptionally(ex);
      return BCompletableFutureWrapper.make(future);
    }
  }

  // -------------------------------------------------------------------------
  // Callbacks
  // -------------------------------------------------------------------------

  public void addConnectionCallback(IConnectionCallback callback)
  {
    connectCallbacks.add(callback);
  }

  public void removeConnectionCallback(IConnectionCallback callback)
  {
    connectCallbacks.remove(callback);
  }

  /**
   * Register a message callback for this transport
   * @param key - the key to associate to the message listener
   * @param callback - the callback to add
   */
  public void addMessageCallback(String key, IMessageCallback callback)
  {
    // The per-key set is created on first use. Adding the same callback twice under one key keeps
    // a single entry.
    messageCallbacks.computeIfAbsent(key, k -> new CopyOnWriteArraySet<>()).add(callback);
  }

  /**
   * Remove a message callback from this transport
   * @param key - the key that the callback is registered to
   * @param callback - the callback to remove
   */
  public void removeMessageCallback(String key, IMessageCallback callback)
  {
    // An unknown key is logged at CONFIG and ignored. A key's set stays in the map even after its
    // last callback is removed.
    if (!messageCallbacks.containsKey(key))
    {
      getLogger().config(() -> String.format("Attempt to remove callback for unknown key [%s]", key));
      return;
    }
    messageCallbacks.get(key)
      .remove(callback);
  }

  /**
   * Set a callback for when a response with a certain correlationId is received in the transport.
   * @param correlationId - the correlationId associated with the response
   * @param callback - the callback to set
   */
  public void setMessageResponseCallback(String correlationId, IMessageCallback callback)
  {
    // Only one callback is kept per correlationId. Setting another for the same id replaces the
    // earlier one.
    messageResponseCallbacks.put(correlationId, callback);
  }

  // -------------------------------------------------------------------------
  // Helper
  // -------------------------------------------------------------------------

  @Override
  public boolean canSend()
  {
    return isConnected() && isOperational();
  }

  protected void initializeAuthenticator()
  {
    // With no connection service the current authenticator is left as it is. Otherwise it takes
    // whatever the service returns for the id.
    getConnectionService()
      .ifPresent(srv -> authenticator = srv.getAuthenticator(getAuthenticatorId()));
  }

  // -------------------------------------------------------------------------
  // Attributes
  // -------------------------------------------------------------------------

  protected BAbstractClientAuthenticator authenticator;

  protected ScheduledExecutorService executor;

  // Copy-on-write collections let callbacks be added or removed while another thread iterates
  // them.
  protected final List<IConnectionCallback> connectCallbacks = new CopyOnWriteArrayList<>();

  protected final Map<String, Set<IMessageCallback>> messageCallbacks = new ConcurrentHashMap<>();

  protected final Map<String, IMessageCallback> messageResponseCallbacks = new ConcurrentHashMap<>();

  protected final static Lexicon lex = Lexicon.make(BAbstractConnectedTransport.class);
}
