package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.auth.BKeyStoreType;
import com.tridium.cloudLink.auth.EcdsaKeyPairGeneratorSupplier;
import com.tridium.cloudLink.auth.HsmSignatureKeyStoreHelper;
import com.tridium.cloudLink.auth.IKeyStoreHelper;
import com.tridium.cloudLink.auth.SignatureKeyStoreHelper;
import com.tridium.cloudLink.auth.SignatureSupplier;
import com.tridium.cloudLink.auth.SystemAuthenticationException;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.forge.msg.ForgeRpkChallengeReply;
import com.tridium.cloudLink.forge.msg.ForgeRpkChallengeRequest;
import com.tridium.cloudLink.forge.msg.ForgeRpkResponseReply;
import com.tridium.cloudLink.forge.msg.ForgeRpkResponseRequest;
import com.tridium.cloudLink.forge.msg.ForgeSystemConnectionsReply;
import com.tridium.cloudLink.forge.msg.ForgeSystemConnectionsRequest;
import com.tridium.cloudLink.transport.BAbstractConnectionlessTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.HttpStatusException;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.util.BearerTokenInfo;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.sys.Nre;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.HsmManager;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

/**
 * A Cloud authenticator for RPK authentication for N4 systems
 * and GUID-based systems.
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "registrationState",
    type = "BSystemRegistrationState",
    defaultValue = "BSystemRegistrationState.DEFAULT",
    flags = 257
  ),
  @NiagaraProperty(
    name = "authenticationState",
    type = "BSystemAuthenticationState",
    defaultValue = "BSystemAuthenticationState.DEFAULT",
    flags = 259
  ),
  @NiagaraProperty(
    name = "systemOwnershipCode",
    type = "String",
    defaultValue = "",
    flags = 1
  ),
  @NiagaraProperty(
    name = "systemPublicKey",
    type = "BString",
    defaultValue = "",
    flags = 7
  ),
  @NiagaraProperty(
    name = "registrationUrl",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty(
    name = "authenticationUrl",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty(
    name = "connectionInfoUrl",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty(
    name = "authenticatorId",
    type = "BString",
    defaultValue = "BString.make(AUTH_PLATFORM_TYPE_RPK)",
    override = true,
    flags = 1
  ),
  @NiagaraProperty(
    name = "gatewayId",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty(
    name = "keyStoreType",
    type = "BKeyStoreType",
    defaultValue = "BKeyStoreType.Unknown",
    flags = 5
  ),
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "false",
    override = true
  )
})
@NiagaraAction(
  name = "reauthenticate",
  flags = 257
)
@NiagaraTopic(
  name = "registrationFailed",
  eventType = "BString",
  flags = 4
)
public class BRpkAuthenticator
  extends BAbstractForgeAuthenticator
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


  /**
   * Slot for the registrationState property.
   * The current registration state of the authenticator.
   * @see BSystemRegistrationState
   */
  public static final Property registrationState = newProperty(257, BSystemRegistrationState.DEFAULT, null);

  /**
   * Get the {@code registrationState} property.
   * The current registration state of the authenticator.
   * @see BSystemRegistrationState
   */
  public BSystemRegistrationState getRegistrationState() {
      return (BSystemRegistrationState)get(registrationState);
  }

  /**
   * Set the {@code registrationState} property.
   * The current registration state of the authenticator.
   * @see BSystemRegistrationState
   */
  public void setRegistrationState(BSystemRegistrationState v) {
      set(registrationState, v, null);
  }

  /**
   * Slot for the authenticationState property.
   * The current authentication state of the authenticator.
   * @see BSystemAuthenticationState
   */
  public static final Property authenticationState = newProperty(259, BSystemAuthenticationState.DEFAULT, null);

  /**
   * Get the {@code authenticationState} property.
   * The current authentication state of the authenticator.
   * @see BSystemAuthenticationState
   */
  public BSystemAuthenticationState getAuthenticationState() {
      return (BSystemAuthenticationState)get(authenticationState);
  }

  /**
   * Set the {@code authenticationState} property.
   * The current authentication state of the authenticator.
   * @see BSystemAuthenticationState
   */
  public void setAuthenticationState(BSystemAuthenticationState v) {
      set(authenticationState, v, null);
  }

  /**
   * Slot for the systemOwnershipCode property.
   * The system ownership code used to claim ownership of this
   * authenticator/system.
   */
  public static final Property systemOwnershipCode = newProperty(1, "", null);

  /**
   * Get the {@code systemOwnershipCode} property.
   * The system ownership code used to claim ownership of this
   * authenticator/system.
   */
  public String getSystemOwnershipCode() {
      return getString(systemOwnershipCode);
  }

  /**
   * Set the {@code systemOwnershipCode} property.
   * The system ownership code used to claim ownership of this
   * authenticator/system.
   */
  public void setSystemOwnershipCode(String v) {
      setString(systemOwnershipCode, v, null);
  }

  /**
   * Slot for the systemPublicKey property.
   * The system public key.
   */
  public static final Property systemPublicKey = newProperty(7, "", null);

  /**
   * Get the {@code systemPublicKey} property.
   * The system public key.
   */
  public String getSystemPublicKey() {
      return getString(systemPublicKey);
  }

  /**
   * Set the {@code systemPublicKey} property.
   * The system public key.
   */
  public void setSystemPublicKey(String v) {
      setString(systemPublicKey, v, null);
  }

  /**
   * Slot for the registrationUrl property.
   * URL for registration.
   */
  public static final Property registrationUrl = newProperty(5, BString.DEFAULT, null);

  /**
   * Get the {@code registrationUrl} property.
   * URL for registration.
   */
  public String getRegistrationUrl() {
      return getString(registrationUrl);
  }

  /**
   * Set the {@code registrationUrl} property.
   * URL for registration.
   */
  public void setRegistrationUrl(String v) {
      setString(registrationUrl, v, null);
  }

  /**
   * Slot for the authenticationUrl property.
   * URL for authentication.
   */
  public static final Property authenticationUrl = newProperty(5, BString.DEFAULT, null);

  /**
   * Get the {@code authenticationUrl} property.
   * URL for authentication.
   */
  public String getAuthenticationUrl() {
      return getString(authenticationUrl);
  }

  /**
   * Set the {@code authenticationUrl} property.
   * URL for authentication.
   */
  public void setAuthenticationUrl(String v) {
      setString(authenticationUrl, v, null);
  }

  /**
   * Slot for the connectionInfoUrl property.
   * URL for connection info.
   */
  public static final Property connectionInfoUrl = newProperty(5, BString.DEFAULT, null);

  /**
   * Get the {@code connectionInfoUrl} property.
   * URL for connection info.
   */
  public String getConnectionInfoUrl() {
      return getString(connectionInfoUrl);
  }

  /**
   * Set the {@code connectionInfoUrl} property.
   * URL for connection info.
   */
  public void setConnectionInfoUrl(String v) {
      setString(connectionInfoUrl, v, null);
  }

  /**
   * Slot for the authenticatorId property.
   * {@inheritDoc}
   */
  public static final Property authenticatorId = newProperty(1, BString.make(AUTH_PLATFORM_TYPE_RPK), null);

  /**
   * Slot for the gatewayId property.
   * Unique ID of the gateway for devices using this authenticator.
   */
  public static final Property gatewayId = newProperty(5, BString.DEFAULT, null);

  /**
   * Get the {@code gatewayId} property.
   * Unique ID of the gateway for devices using this authenticator.
   */
  public String getGatewayId() {
      return getString(gatewayId);
  }

  /**
   * Set the {@code gatewayId} property.
   * Unique ID of the gateway for devices using this authenticator.
   */
  public void setGatewayId(String v) {
      setString(gatewayId, v, null);
  }

  /**
   * Slot for the keyStoreType property.
   * the type of key store where cryptographic keys are stored
   * @see com.tridium.cloudLink.auth.BKeyStoreType
   */
  public static final Property keyStoreType = newProperty(5, BKeyStoreType.Unknown, null);

  /**
   * Get the {@code keyStoreType} property.
   * the type of key store where cryptographic keys are stored
   * @see com.tridium.cloudLink.auth.BKeyStoreType
   */
  public BKeyStoreType getKeyStoreType() {
      return (BKeyStoreType)get(keyStoreType);
  }

  /**
   * Set the {@code keyStoreType} property.
   * the type of key store where cryptographic keys are stored
   * @see com.tridium.cloudLink.auth.BKeyStoreType
   */
  public void setKeyStoreType(BKeyStoreType v) {
      set(keyStoreType, v, null);
  }

  /**
   * Slot for the enabled property.
   * {@inheritDoc}
   */
  public static final Property enabled = newProperty(0, false, null);

  /**
   * Slot for the reauthenticate action.
   */
  public static final Action reauthenticate = newAction(257, null);

  /**
   * Invoke the reauthenticate action.
   */
  public void reauthenticate() {
      invoke(reauthenticate, null, null);
  }

  /**
   * Slot for the registrationFailed topic.
   */
  public static final Topic registrationFailed = newTopic(4, null);

  /**
   * Fire an event for the {@code registrationFailed} topic.
   */
  public void fireRegistrationFailed(BString event)
    { fire(registrationFailed, event, null); }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * @return the type of this authenticator.
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRpkAuthenticator.class);

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  @Override
  public void serviceStarted() throws Exception {
    super.serviceStarted();

    // An absent connection service counts as a fatal fault too.
    if (getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(true)) {
      // When the Cloud Connection Service has a config error, this service will fail to start.
      return;
    }
    // The executor is created only when the connection service is usable. Authentication and
    // renewal jobs all run on it.
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor(
      "forgeRpkAuth", 2L, TimeUnit.MINUTES);

    // Sets messagingChannel. Without it canAuthenticate stays false.
    registerTransport();
  }

  @Override
  public void serviceStopped() throws Exception {
    if (executor != null) {
      executor.shutdownNow();
    }
  }

  @Override
  public boolean completesStarted() { return true; }

  @Override
  public CompletableFuture<Void> whenServiceStarted() { return whenStarted; }

  @Override
  public void started() throws Exception {
    super.started();

    if (getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(true)) {
      // When the Cloud Connection Service has a config error, this service will not start.
      whenStarted.complete(null);
      return;
    }

    // If the system ID is empty we want to go through the process of creating a system ID.
    boolean isNewSystem = getSystemId().isEmpty();

    // For a new system this fills in the system id and ownership code, so the emptiness check
    // above must run first.
    validateSystemInfo();

    String systemId = getSystemId();  // If value has change (if it's a new system) use the updated value.
    try {
      // A new system may pick either store and create its key. An existing one is held to its
      // saved store type, so the same key pair keeps being used.
      if (isNewSystem) {
        keyHelper = makeKeyStoreHelper(getKeyStorePrefix() + systemId, systemId);
      }
      else {
        keyHelper = makeKeyStoreHelper(getKeyStorePrefix() + systemId, systemId, getKeyStoreType());
      }

      setFaultCause("");
      setStatus(BStatus.make(getStatus().getBits() & ~BStatus.FAULT));

      // Load value after making keystore helper, as that will determine whether to use the HSM or user key store.
      setKeyStoreType(keyHelper instanceof HsmSignatureKeyStoreHelper ? BKeyStoreType.Hsm : BKeyStoreType.User);

      // Publishes the X.509-encoded public key as Base64.
      setSystemPublicKey(Base64.getEncoder().encodeToString(keyHelper.getPublicKey().getEncoded()));

    }
    catch(Exception e) {
      String faultCause;
      // The fault text follows the store type saved before this attempt, since the type is only
      // updated after a helper is made.
      BKeyStoreType keyStoreType = getKeyStoreType();
      switch (keyStoreType.getOrdinal()) {
        case 1 -> faultCause = lex.get("rpk.keystore.hsmFailure");    // Hsm
        case 2 -> faultCause = lex.get("rpk.keystore.userFailure");   // User
        default -> faultCause = lex.get("rpk.keystore.unknownFailure");
      }

      setFaultCause(faultCause);
      setStatus(BStatus.make(getStatus().getBits() | BStatus.FAULT));

      // Fall back - problem loading existing key entry or keystore. Exit process here.
      log.log(Level.WARNING, "RpkAuthenticator failed to start: " + e.getMessage(),
              log.isLoggable(Level.FINE) ? e : null);
      // Returning here skips the readiness hook and the gatewayId, so this run never authenticates
      // on its own.
      whenStarted.complete(null);
      return;
    }

    // Authenticate when the cloud service is ready.
    getConnectionService().ifPresent(ccs -> ccs.registerForConnectionServiceReady(() -> {
      if (canAuthenticate()) {
        authAsync();
      }
    }));

    // Read privileged because getenv is permission-checked under a security manager. An unset
    // variable gives an empty gatewayId, not null.
    String gatewayIdEnvVariable = AccessController.doPrivileged(
      (PrivilegedExceptionAction<String>) () -> {
        String s = System.getenv(GATEWAY_ID_ENV_VARIABLE_NAME);
        return s != null ? s : GATEWAY_ID_NOT_FOUND_VARIABLE_VALUE;
      }
    );
    log.finest(String.format("Setting gatewayId to (%s)", gatewayIdEnvVariable));
    setGatewayId(gatewayIdEnvVariable);
    whenStarted.complete(null);
  }

  @Override
  public void changed(Property p, Context cx) {
    // Changes are ignored while stopped, or while the connection service is absent or fatally
    // faulted.
    if (!isRunning()) {
      return;
    }

    if (getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(true)) {
      return;
    }

    if (p.equals(BAbstractService.enabled)) {
      if (getEnabled()) {
        if (canAuthenticate()) {
          authAsync();
        }
        else {
          log.info("Cannot authenticate, check configuration settings.");
        }
      } else {
        // Disabling cancels pending and running jobs first, then drops the cached tokens.
        cancelAuth();
        cancelRenewal();
        clearAuthentication();
      }
    } else if (p.equals(systemType)) {
      // A new system type resets the registration to unregistered, whether or not reauthentication
      // can start.
      setRegistrationState(BSystemRegistrationState.unregistered);
      if (canAuthenticate()) {
        // Clear the existing authentication and re-authenticate for the new system type.
        clearAuthentication();
        authAsync();
      } else {
        log.info("Cannot authenticate, check configuration settings.");
      }
    }

  }

  @Override
  public void stopped() throws Exception {
    super.stopped();

    // Same order as disabling. keyHelper is dropped last and rebuilt in started().
    cancelAuth();
    cancelRenewal();
    clearAuthentication();
    keyHelper = null;
  }

  @Override
  public void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps) {
    // SystemId is added for every transport.
    encoderProps.put("SystemId", getSystemId());

    // If this is the HTTP messaging handler, we need to use connection info as the encoder props for the request.
    if (transport instanceof BAbstractConnectionlessTransport) {
      Map<String, String> connectionInfo = getConnectionInfo(audience);
      if (!connectionInfo.isEmpty()) {
        // The header is added only when info exists for the audience. getConnectionInfo may itself
        // authenticate synchronously on this thread.
        encoderProps.put("Authorization", "Bearer " + connectionInfo.get("token"));
      }
    }
  }

  @Override
  public Map<String, Object> getPlatformProperties() {
    Map<String, Object> props = new HashMap<>();
    props.put(SYSTEM_GUID, getSystemGuid());
    props.put(SYSTEM_TYPE, getSystemType());
    props.put("systemId", getSystemId());

    return props;
  }

  /**
   * Determine if it is possible to authenticate, provided the authentication
   * state is currently "unauthenticated."
   */
  @Override
  public boolean canAuthenticate() {
    // Needs isOperational(), a non-empty system id, system type, authentication URL and
    // connection-info URL, and an operational messaging channel. The registration URL is not
    // required here.
    return isOperational() && !getSystemId().isEmpty() && !getSystemType().isEmpty()
      && !getAuthenticationUrl().isEmpty() && !getConnectionInfoUrl().isEmpty()
      && messagingChannel != null && messagingChannel.isOperational();
  }

  /**
   * Get the connection information that allows a caller to connect
   * to a specific resource.
   * @param id The resource identifier
   * @return The connection information, as a map of
   * application-specific names and values, or an empty map.
   */
  @Override
  public Map<String, String> getConnectionInfo(String id) {
    if (!isOperational()) {
      log.finest("getConnectionInfo called while authenticator is not operational");
      return Collections.emptyMap();
    }
    //  Security Check
    NiagaraBasicPermission getConnectionStringPermission =
      new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION");
    SecurityManager sm = System.getSecurityManager();
    // With no security manager installed, no connection info is handed out at all. With one,
    // callers lacking CLOUD_GET_CONNECTION_INFORMATION get a SecurityException.
    if (sm == null) {
      log.finest("getConnectionInfo called with no security manager");
      return Collections.emptyMap();
    } else {
      sm.checkPermission(getConnectionStringPermission);
    }

    Map<String, String> connectionMap = new HashMap<>();
    ConnectionInfo info;
    if (cachedConnectionInfoMap != null) {
      info = cachedConnectionInfoMap.get(id);
      // If token is expired, refresh it.
      if (info != null && isSasTokenExpired(info.getPassword()).orElse(false)) {
         info = refreshToken(id);
      }
    }
    else  {
      info = refreshToken(id);
    }

    if (info != null) {
      connectionMap.put("hostName", info.getPath());
      connectionMap.put("id", info.getUserName());
      connectionMap.put("token", info.getPassword());
    } else  {
      log.finest("getConnectionInfo called but no connection info found for given id.");
    }
    return connectionMap;
  }

  private ConnectionInfo refreshToken(String id)
  {
    // Runs the challenge and the connection fetch synchronously on the caller's thread. Failures
    // are logged and yield null.
    if(canAuthenticate()) {
      log.config(() -> "Refreshing IoT Hub token");
      try {
        authenticate(AuthenticationType.INITIAL);
        ConnectionInfo refreshedInfo = cachedConnectionInfoMap.get(id);
        if(refreshedInfo == null){
          return null;
        }
        else {
          log.config(() -> "Refreshed IoT Hub token");
          return refreshedInfo;
        }
      } catch (Exception e) {
        log.log(Level.WARNING, "Could not refresh IoT Hub token", e);
      }
    }
    return null;
  }

  /**
   * Convenience method to get a connection string for connecting to IoT Hub using shared access signature
   * @return The connection information, as a String.
   * @throws RuntimeException if no connection information is available.
   */
  public String getIotHubConnectionString()
  {
    // IoTHub2 is preferred over IoTHub. The result looks like
    // "HostName=h;DeviceId=d;SharedAccessSignature=t;X509Cert=False".
    Map<String, String> connectionInfo = getConnectionInfo("IoTHub2");
    if (connectionInfo.isEmpty()) {
      connectionInfo = getConnectionInfo("IoTHub");
    }
    if (connectionInfo.isEmpty()) {
      throw new RuntimeException("Unable to get connection information from authenticator");
    }
    return String.format("HostName=%s;DeviceId=%s;SharedAccessSignature=%s;X509Cert=False",
      connectionInfo.get("hostName"), connectionInfo.get("id"),
      connectionInfo.get("token"));
  }

  /**
   * Determine if it is possible to register the caller.
   */
  @Override
  public boolean canRegister() {
    // Unlike canAuthenticate, this needs the registration URL but neither the connection-info URL
    // nor the messaging channel.
    return !isFatalFault() && !getRegistrationUrl().isEmpty() && !getSystemId().isEmpty()
      && !getSystemType().isEmpty();
  }

  /**
   * Returns true if the system is registered with identity management.
   */
  @Override
  public boolean isRegistered() {
    return getRegistrationState().isRegistered();
  }

  /**
   * Returns true if the system is authenticated with identity management.
   */
  @Override
  public boolean isAuthenticated() {
    return getAuthenticationState().isAuthenticated();
  }

  /**
   * Authenticate with identity management.
   * @param type the type of authentication being performed.
   * @throws SystemAuthenticationException is authentication failed for any reason.
   */
  protected void authenticate(AuthenticationType type) throws SystemAuthenticationException {
    log.config("Connecting to Forge identity provider with RPK");
    try {
      setAuthenticationState(BSystemAuthenticationState.authenticationPending);

      String provisioningSrvToken = rpkChallenge(getSystemId(), getSystemType(), getAuthenticationUrl());

      // A passed challenge moves an unregistered system to needsProvisioning. It becomes
      // registered only once the connection list below is fetched.
      if (getRegistrationState() == BSystemRegistrationState.unregistered) {
        setRegistrationState(BSystemRegistrationState.needsProvisioning);
      }

      Map<String, ConnectionInfo> connectionInfoMap = systemConnections(provisioningSrvToken, getConnectionInfoUrl());
      // The cache is replaced even when the result is empty, so a reply with no usable connections
      // also drops the old tokens.
      cachedConnectionInfoMap = connectionInfoMap;
      if (connectionInfoMap.isEmpty()) {
        throw new RuntimeException("Could not find any system connection information");
      }
      // IoTHub connection token contains system GUID
      getIotHubConnectionInfo(connectionInfoMap).ifPresent(v -> setSystemGuid(v.getUserName()));

      // Don't schedule renewal again if thread was interrupted during an authentication call - it likely means
      // the call was cancelled and the code should stop running effectively immediately.
      if (!Thread.currentThread().isInterrupted()) {
        // Renewal is scheduled before the states change to authenticated. An interrupted thread
        // means cancelAuth or cancelRenewal cancelled this run, so nothing is rescheduled.
        scheduleRenewal(getRenewalInterval().getMinutes(), AuthenticationType.RENEWAL);
      }

      setRegistrationState(BSystemRegistrationState.registered);
      setAuthenticationState(BSystemAuthenticationState.authenticated);
    }
    catch (Exception e) {
      Throwable cause = e.getCause();
      // Interruptions come from cancelling, so they get no retry. Other failures retry after one
      // minute (INITIAL) or after the renewal failure interval (RENEWAL).
      if (!(e instanceof InterruptedException) && !(cause instanceof InterruptedException)) {
        switch (type) {
          case INITIAL:  // if we can't authenticate in the beginning try again in 1 minute breaking potential loop
            scheduleRenewal(1, AuthenticationType.INITIAL);
            break;
          case RENEWAL:
            scheduleRenewal(getRenewalFailureInterval().getMinutes(), AuthenticationType.RENEWAL);
            break;
        }
      }
      SystemAuthenticationException systemAuthExcept;
      if (e instanceof HttpStatusException || cause instanceof HttpStatusException) {
        HttpStatusException statusException =
          e instanceof HttpStatusException ? (HttpStatusException)e : (HttpStatusException)cause;
        int statusCode = statusException.getStatusCode();
        // A 404 marks the system unregistered and a 403 marks it needsProvisioning. Other HTTP
        // codes leave the registration state alone but are still carried in the thrown exception.
        if (statusCode == 404) {
          setRegistrationState(BSystemRegistrationState.unregistered);
        }
        else if (statusCode == 403) {
          setRegistrationState(BSystemRegistrationState.needsProvisioning);
        }
        systemAuthExcept = new SystemAuthenticationException(statusCode);
      }
      else {
        systemAuthExcept = new SystemAuthenticationException("Error during authentication: "  + e, e);
      }
      setAuthenticationState(BSystemAuthenticationState.authenticationFailed);
      // Every failure, HTTP or not, leaves authenticationFailed and fires registrationFailed with
      // an empty string before rethrowing.
      fireRegistrationFailed(BString.DEFAULT);
      throw systemAuthExcept;
    }
  }

  /**
   * Authentication process that runs in the background.  Used to perform initial authentication
   * or re-authentication.
   */
  private Future<BSystemAuthenticationState> authAsync() {
    // Cancelling both futures first leaves at most one job of each kind pending. The new job
    // always runs as INITIAL, so a failure retries after one minute.
    cancelAuth();
    cancelRenewal();
    authFuture = executor.submit(() -> authSync(AuthenticationType.INITIAL));
    return authFuture;
  }

  /**
   * If an authentication operation has been scheduled for future execution, cancel it.  If the
   * authentication operation is currently executing, interrupt it.
   */
  protected void cancelAuth() {
    if (authFuture != null) {
      if (!authFuture.isDone()) {
        // cancel(true) interrupts a running job. authenticate checks that interrupt so it does not
        // reschedule.
        authFuture.cancel(true);
      }
      authFuture = null;
    }
  }

  /**
   * Attempt to authenticate by executing
   * {@link #authenticate(AuthenticationType) authenticate} synchronously in the current thread.  Only attempts to
   * authenticate if {@code canAuthenticate} returns true.
   *
   * @return the authentication state after the attempt.
   * @see #canAuthenticate() canAuthenticate
   */
  private BSystemAuthenticationState authSync(AuthenticationType authType) {
    // When authentication is not possible, nothing is attempted and the current state is returned.
    // Authentication errors are logged, not rethrown, so the future completes normally.
    if (canAuthenticate()) {
      log.fine("Authenticating with the cloud identity provider...");
      try {
        authenticate(authType);
        log.fine("Authenticated with the cloud identity provider");
      } catch (SystemAuthenticationException e) {
        log.log(Level.WARNING, "Cannot authenticate: " + e.getMessage(),
          log.isLoggable(Level.FINE) ? e : null);
      }
    }
    return getAuthenticationState();
  }

  /**
   * Clear authentication-related information if the current authentication
   * state is "authenticated."
   */
  private void clearAuthentication() {
    log.finest("Clearing Authentication information");
    // Tokens are cleared only in the authenticated state; other states keep the cache.
    if (isAuthenticated()) {
      cachedConnectionInfoMap.clear();
      setAuthenticationState(BSystemAuthenticationState.unauthenticated);
    }
  }

  /**
   * Method which executes the specified reauthenticate action.
   */
  public void doReauthenticate() {
    log.finest("doReauthenticate()");
    if (canAuthenticate()) {
      authAsync();
    }
    else {
      log.info("Cannot authenticate, check configuration settings.");
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // RPCs
  //////////////////////////////////////////////////////////////////////////////
  @NiagaraRpc(
    permissions = "W",
    transports = @Transport(type = TransportType.box)
  )
  public String getBajaVersion(Context cx) {
    return Sys.getBajaVersion().toString();
  }
  /**
   * RPC: Authenticate with the identity management component.
   * @param cx a <code>javax.baja.sys.Context</code> object.
   * @return true if authentication is successful.
   */
  @NiagaraRpc(
    permissions = "W",
    transports = @Transport(type = TransportType.box)
  )
  public boolean reauthenticate(Context cx) throws Throwable {
    try {
      if (canAuthenticate()) {
        // Blocks the RPC caller for up to UX_REAUTH_TIMEOUT (5) minutes; a timeout surfaces as
        // TimeoutException. The result is normally the final authentication state.
        return authAsync().get(UX_REAUTH_TIMEOUT, TimeUnit.MINUTES).isAuthenticated();
      } else {
        log.info("Cannot authenticate, check configuration settings.");
        return isAuthenticated();
      }
    } catch(ExecutionException e) {
      // Unwraps, so the caller sees the job's own exception rather than the wrapper.
      throw e.getCause();
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Base Class
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Generate a systemId template for this station.
   * The template has a single string format placeholder for the safe stationName.
   */
  protected String generateSystemIdTemplate() {
    // A BDevTestComponent child supplies the template. Otherwise it is "N4:%s:" plus the host id,
    // e.g. "N4:my-station:" plus the host id once formatted.
    BDevTestComponent[] dtcs = (BDevTestComponent[]) getChildren(BDevTestComponent.class);
    if (dtcs != null && dtcs.length >= 1) {
      return dtcs[0].makeSystemIdTemplate();
    }
    return "N4:%s:" + Sys.getHostId();
  }

  /**
   * Generate a system ID based on a GUID
   * @return a String systemId
   */
  private static String generateGuidSystemId() {
    // "GUID:" followed by the 36-character text of a random UUID.
    return "GUID:" + UUID.randomUUID();
  }

  /**
   * Get the stationName part of the systemId.
   * @return a safe stationName, or null if the systemId has no separator
   */
  protected String getSafeStationNameFromSystemId() {
    String sysId = getSystemId();
    // For "N4:<station>:<host id>", index 0 is the class, 1 the station and 2 the host id, so
    // HOSTID_INDEX - 1 picks the station name.
    if (sysId.contains(":")) {
      BDevTestComponent[] dtcs = getChildren(BDevTestComponent.class);
      if (dtcs.length < 1)
        return sysId.split(":")[HOSTID_INDEX-1];
      else
        return BDevTestComponent.getSafeStationNameFromSystemId(sysId);
    }
    return null;
  }

  /**
   * Maximum length for the safe station name we are going to generate.
   */
  protected int maxSafeNameLen() {
    BDevTestComponent[] dtcs = getChildren(BDevTestComponent.class);
    if (dtcs != null && dtcs.length >= 1)
      return dtcs[0].isJace8000() ? 17 : MAX_SAFE_NAME_LEN;
    return Sys.getHostId().contains("TITAN") ? 17 : MAX_SAFE_NAME_LEN;
  }

  private static String getSystemClass(String systemId) {
    // The class is the text before the first colon, e.g. "GUID" from "GUID:...". A null or
    // colon-free id throws.
    if (systemId != null && systemId.contains(":"))
      return systemId.substring(0, systemId.indexOf(":"));
    else
      throw new IllegalArgumentException("Cannot determine systemClass from systemId " + systemId);
  }

  /**
   * Get systemClass from env variable - or "N4" if env var not found
   */
  protected String getSystemClass() throws PrivilegedActionException {
    // Defaults to "N4" when the variable is unset.
    String systemClass = AccessController.doPrivileged(
      (PrivilegedExceptionAction<String>) () -> {
        String s = System.getenv(SYSTEM_CLASS_ENV_VAR_NAME);
        return s != null ? s : "N4";
      }
    );
    return systemClass;
  }

  /**
   * Validate the system information.  If the information is missing,
   * initialize it.
   */
  private void validateSystemInfo() {
    try {
      String systemId = getSystemId();
      String systemClass = getSystemClass();
      if (systemId.isEmpty()) {  // New authenticator
        initialize(systemClass);
      }
      else {
        String systemClassFromId = getSystemClass(systemId);
        // The id's class must match the environment's. A "GUID:" id in an "N4" environment fails
        // validation and marks the config failed.
        if (!systemClassFromId.equals(systemClass)) {
          String message = String.format(
            "System ID class %s does not match System ID environment type %s",
            systemClassFromId, systemClass);
          throw new IllegalStateException(message);
        }
        switch (systemClassFromId) {
          case "N4" -> validateStandardSystemInfo(systemId);
          case "GUID" -> validateGuidSystemId(systemId);
          default -> {
            String message = String.format("Invalid systemClass specified in systemId: %s", systemClassFromId);
            // An unknown class is marked config-fatal here, and then also config-failed by the
            // catch below.
            configFatal(message);
            throw new IllegalStateException(message);
          }
        }
      }
      // Reached only when the id was created or validated.
      configOk();
    }
    catch (Exception e) {
      log.log(Level.WARNING,
              String.format("Could not validate system id format: %s", getSystemId()), e);
      configFail(lex.getText("invalidSystemId"));
    }
  }

  /**
   * Validate the host id and station name included in the system id for a standard N4 system id.
   */
  private void validateStandardSystemInfo(String systemId) {
    String hostIdFromSystemId = systemId.split(":")[HOSTID_INDEX];
    String hostIdFromPlatform = Sys.getHostId();
    // A host id that differs from the stored one resets the authenticator, which deletes the key
    // entry and makes a new id. A dev-test component suppresses this.
    if (!hostIdFromPlatform.equals(hostIdFromSystemId)) {
      // The host id no longer matches the system id, so the authenticator is reset and a new system id generated,
      // unless a DevTestComponent is in use.
      BDevTestComponent[] dtcs = getChildren(BDevTestComponent.class);
      if (dtcs != null && dtcs.length >= 1) {
        log.finest("HostID mismatch between SystemID and platform; this is normal if you are using a DevTestComponent");
      }
      else {
        resetAuthenticator();
      }
    }
  }

  /**
   * GUID-based systems shouldn't have anything to check.
   */
  private static void validateGuidSystemId(String systemId) {
    log.info("GUID-based systemId validated");
  }

  protected String getSafeSystemId(String stationName, String systemIdTemplate) {
    // Underscores become hyphens before the length check. With a limit of 23 and ITERS_LEN 2, a
    // 30-character name is cut to 21 characters. It is then tried with suffixes 1 to 99, and the
    // first candidate with no key entry under getKeyStorePrefix() plus the id wins.
    String safeStationName = stationName.replace('_', '-');
    int maxSafeNameLen = maxSafeNameLen();
    if (safeStationName.length() <= maxSafeNameLen)
      return String.format(systemIdTemplate, safeStationName);

    // Station name is too long, so a unique id must be generated.
    // The name is cut to maxSafeNameLen minus iters length and a counter starting from 1 is appended,
    // but first it is necessary to check to see if a key entry exists already with that string. If it does,
    // the counter is incremented by 1 (up to 99 iterations) for a candidate unique key entry string
    // that will not collide with an existing key entry.
    try {
      IKeyStore keyStore = getUserKeyStore();
      String safeSystemId;
      // Leaves ITERS_LEN (2) characters for the counter, so even "99" stays within the limit.
      String nameStart = safeStationName.substring(0, maxSafeNameLen - ITERS_LEN);
      safeSystemId = "";
      for (int iterCnt = 1; iterCnt <= MAX_KEYCHECK_ITERS; iterCnt++) {
        final String nameCandidate = nameStart + iterCnt;
        try {
          safeSystemId = String.format(systemIdTemplate, nameCandidate);
          if (!keyStore.isKeyEntry(getKeyStorePrefix() + safeSystemId))
            return safeSystemId;
        } catch (Exception e) {
          log.log(Level.WARNING,
            String.format("Unable to check for existing keystore entry %s", getKeyStorePrefix() + safeSystemId),
            log.isLoggable(Level.FINE) ? e : null);
          // A key store error stops the search and falls through to the truncated name below.
          break;
        }
      }
    }
    catch (Exception e) {
      log.log(Level.WARNING, "Unable to obtain the system keyStore",
        log.isLoggable(Level.FINE) ? e : null);
    }

    // Oh well, this really should never happen but...
    log.severe(String.format("Could not find safe station name for generating System ID for station %s", stationName));
    // Last resort: the name cut to the platform's limit with no counter and no collision check.
    return String.format(systemIdTemplate, safeStationName.substring(0, maxSafeNameLen));
  }

  /**
   * Initialize system information based on the system class provided.
   */
  private void initialize(String systemClass) {
    if (systemClass == null || "N4".equals(systemClass)) {
      // Outside a station the name "offline" is used.
      String stationName = Sys.isStation() ? Sys.getStation().getStationName() : "offline";
      setSystemId(getSafeSystemId(stationName, generateSystemIdTemplate()));
      // A fresh ownership code comes with every new system id.
      setSystemOwnershipCode(BRpkAuthenticator.makeSystemOwnershipCode(SYSTEM_OWNERSHIP_CODE_LEN));
    }
    else if ("GUID".equals(systemClass)) {
      setSystemId(generateGuidSystemId());
      setSystemOwnershipCode(makeSystemOwnershipCode(SYSTEM_OWNERSHIP_CODE_LEN));
    }
    else {
      throw new IllegalArgumentException("Invalid systemClass for initializing RpkAuthenticator: " + systemClass);
    }
  }

  /**
   * Create a byte array of random bytes for use as (say) a token.
   * The array will be converted to a lowercase hex string.
   *
   * @param numBytes Number of bytes for the array.
   */
  private static String makeSystemOwnershipCode(int numBytes) {
    // 24 random bytes become 48 lowercase hex characters. "%02x" keeps leading zeros and formats a
    // Byte as unsigned, so every byte gives exactly two digits.
    byte[] b = new byte[numBytes];
    sRand.nextBytes(b);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < numBytes; ++i) {
      // Use two hex digits for every byte
      sb.append(String.format("%02x", b[i]));
    }
    return sb.toString();
  }

  //////////////////////////////////////////////////////////////////////////////
  // Forge service APIs
  //////////////////////////////////////////////////////////////////////////////

  protected String rpkChallenge(String systemId, String systemType, String authenticationUrl)
    throws HttpStatusException, IOException, SystemAuthenticationException, InterruptedException, ExecutionException, TimeoutException {
    log.config("Starting RPK Challenge");
    long t0 = Clock.ticks();

    // System id and systemType form the RpkChallengeParameter, JSON.
    RpkChallengeParameters challengeRequestParams = new RpkChallengeParameters(systemId, systemType);

    String challParamStr = getChallengeParameterString(challengeRequestParams);

    // A fresh activity id per request goes into the x-activity-id header and the log, so each call
    // can be matched.
    String rpkChallActivityId = UUID.randomUUID().toString();
    log.config(() -> String.format("Sending RPK Challenge request to URL %s: %s, with activity id %s",
                               authenticationUrl + RPK_CHALLENGE_API, challParamStr, rpkChallActivityId));

    CompletableFuture<ForgeRpkChallengeReply> rpkChallReplyFuture = new CompletableFuture<>();
    ForgeRpkChallengeRequest rpkChallRequest = new ForgeRpkChallengeRequest(
      challParamStr, new URL(authenticationUrl + RPK_CHALLENGE_API), Collections.singletonMap("x-activity-id", rpkChallActivityId));
    // Both round trips use the channel's "HTTP" transport. Each waits at most that transport's
    // default message timeout, and a TimeoutException propagates.
    CompletableFuture<IMessageResponse> reqFuture = messagingChannel.sendAsync("HTTP", rpkChallRequest.toMessage(true));
    reqFuture.whenComplete((resp, err) -> {
      if (err != null) {
        log.log(Level.FINEST, "RPK Challenge Request received an error ", err);
        rpkChallReplyFuture.completeExceptionally(err);
      }
      else {
        // try-with-resources closes the response even when building the reply fails. Failures
        // complete the future exceptionally, so get() throws ExecutionException carrying the
        // cause.
        try (HttpResponseMessage response = (HttpResponseMessage) resp) {
          String responseStr = response.getBodyAsString();
          log.finest(() -> "Received RPK Challenge response body " + responseStr);
          ForgeRpkChallengeReply reply = new ForgeRpkChallengeReply(responseStr);
          rpkChallReplyFuture.complete(reply);
        }
        catch(Exception ex) {
          rpkChallReplyFuture.completeExceptionally(ex);
        }
      }
    });
    ForgeRpkChallengeReply challengeReply =
      rpkChallReplyFuture.get(
        messagingChannel.getChannelConfig().getTransport("HTTP").getDefaultMessageTimeout().getMillis(),
        TimeUnit.MILLISECONDS);

    String challengeString = challengeReply.getRpkChallengeResponseString();
    RpkChallengeResponseParameters responseParams =
        generateRpkChallengeResponse(challengeString, systemId, systemType);
    String rpkChallRespStr = getRpkChallengeResponseParameterString(responseParams);

    String rpkChallRespActivityId = UUID.randomUUID().toString();
    log.config(() -> String.format("Sending RPK Challenge Response to URL %s: %s, with activity id %s",
        authenticationUrl + RPK_CHALLENGE_RESPONSE_API, rpkChallRespStr, rpkChallRespActivityId));
    CompletableFuture<ForgeRpkResponseReply> rpkRespReplyFuture = new CompletableFuture<>();
    ForgeRpkResponseRequest rpkRespRequest = new ForgeRpkResponseRequest(rpkChallRespStr,
      new URL(authenticationUrl + RPK_CHALLENGE_RESPONSE_API),
      Collections.singletonMap("x-activity-id", rpkChallRespActivityId));
    CompletableFuture<IMessageResponse> rspFuture = messagingChannel.sendAsync("HTTP",
      rpkRespRequest.toMessage(true));
    rspFuture.whenComplete((resp, err) -> {
      if (err != null) {
        log.log(Level.FINEST, "RPK Challenge Response received an error ", err);
        rpkRespReplyFuture.completeExceptionally(err);
      }
      else {
        try (HttpResponseMessage response = (HttpResponseMessage) resp) {
          // This reply carries the identity JWT, so its body stays out of the log.
          log.finest(() -> "Received RPK Challenge Response (body not logged).");
          ForgeRpkResponseReply reply = new ForgeRpkResponseReply(response.getBodyAsString());
          rpkRespReplyFuture.complete(reply);
        }
        catch(Exception ex) {
          rpkRespReplyFuture.completeExceptionally(ex);
        }
      }
    });
    ForgeRpkResponseReply responseReply =
      rpkRespReplyFuture.get(
        messagingChannel.getChannelConfig().getTransport("HTTP").getDefaultMessageTimeout().getMillis(),
        TimeUnit.MILLISECONDS);

    final long time = Clock.ticks() - t0;
    log.config(() -> String.format("Completed RPK Challenge - %s ms", time));
    // The identity JWT becomes the bearer token for systemConnections.
    return responseReply.getIdentityJwt();
  }

  protected Map<String, ConnectionInfo> systemConnections(String bearerToken, String connectionInfoUrl)
    throws IOException, HttpStatusException, InterruptedException, ExecutionException, TimeoutException {
    log.config("Starting System Connections");
    long t0 = Clock.ticks();

    Map<String, Object> headers = CloudLinkUtils.makeBearerTokenAuthHeaderMap(bearerToken);
    String activityId = UUID.randomUUID().toString();
    headers.put("x-activity-id", activityId);
    log.config(() -> String.format("Sending System Connections request to URL %s, with activity id %s",
                               connectionInfoUrl + SYSTEM_CONNECTIONS_API, activityId));

    CompletableFuture<ForgeSystemConnectionsReply> sysConnFuture = new CompletableFuture<>();
    ForgeSystemConnectionsRequest sysConnRequest =
      new ForgeSystemConnectionsRequest(new URL(connectionInfoUrl + SYSTEM_CONNECTIONS_API), headers);
    CompletableFuture<IMessageResponse> reqFuture = messagingChannel.sendAsync("HTTP", sysConnRequest.toMessage(true));
    reqFuture.whenComplete((resp, err) -> {
      if (err != null) {
        log.log(Level.FINEST, "System Connections Request received an error ", err);
        sysConnFuture.completeExceptionally(err);
      }
      else {
        try (HttpResponseMessage response = (HttpResponseMessage) resp) {
          String responseStr = response.getBodyAsString();
          log.finest(() -> "Received System Connections response body " +
                  PASSWORD_PATTERN.matcher(responseStr).replaceAll("\"Password\": \"not logged\""));
          ForgeSystemConnectionsReply reply = new ForgeSystemConnectionsReply(responseStr);
          sysConnFuture.complete(reply);
        }
        catch(Exception ex) {
          sysConnFuture.completeExceptionally(ex);
        }
      }
    });
    ForgeSystemConnectionsReply sysConnResponse =
      sysConnFuture.get(
        messagingChannel.getChannelConfig().getTransport("HTTP").getDefaultMessageTimeout().getMillis(),
        TimeUnit.MILLISECONDS);

    JSONArray connections = sysConnResponse.getConnectionsList();
    Map<String, ConnectionInfo> map = new HashMap<>(connections.length());
    for (int i = 0; i < connections.length(); ++i) {
      JSONObject info = connections.getJSONObject(i);
      // Entries missing any of the four fields are dropped. A repeated ServerType keeps the last
      // entry.
      if (info.has("ServerType") && info.has("UserName") && info.has("Password") && info.has("Path")) {
        map.put(info.getString("ServerType"), new ConnectionInfo(
          info.getString("UserName"), info.getString("Password"), info.getString("Path")));
      }
    }
    if (log.isLoggable(Level.CONFIG))
    {
      log.config(String.format("Completed System Connections: %s ms", Clock.ticks() - t0));
    }
    return map;
  }

  /*
   * Convert an RpkChallengeParameters object to a JSON string.
   */
  private static String getChallengeParameterString(RpkChallengeParameters challengeParameters) {
    StringWriter sw = new StringWriter();
    JSONWriter jw = QuickJSONWriter.make(sw);
    // Produces {"SystemId": ..., "systemType": ...}.
    jw.object().key("SystemId").value(challengeParameters.getSystemId())
      .key(SYSTEM_TYPE).value(challengeParameters.getSystemType()).endObject();
    return sw.toString();
  }

  /*
   * Convert an RpkChallengeResponseParameters object to a JSON string.
   */
  private static String getRpkChallengeResponseParameterString(RpkChallengeResponseParameters responseParameters) {
    StringWriter sw = new StringWriter();
    JSONWriter jw = QuickJSONWriter.make(sw);
    // Same keys as the challenge, plus ClientRandom and ClientRandomSignature, both Base64.
    jw.object().key("SystemId").value(responseParameters.getSystemId())
      .key(SYSTEM_TYPE).value(responseParameters.getSystemType())
      .key(CLIENT_RANDOM).value(Base64.getEncoder().encodeToString(responseParameters.getClientRandom()))
      .key(CLIENT_RANDOM_SIGNATURE).value(Base64.getEncoder().encodeToString(responseParameters.getClientRandomSignature()))
      .endObject();
    return sw.toString();
  }

  /*
   * Create RpkChallengeResponseParameters object to be sent back to server.
   * Use the system key helper to sign the response.
   */
  private RpkChallengeResponseParameters generateRpkChallengeResponse(String challengeString, String systemId, String systemType)
                            throws SystemAuthenticationException {
    byte[] challenge = Base64.getDecoder().decode(challengeString);
    // The challenge must decode to exactly CHALLENGE_LENGTH (32) bytes, or authentication fails
    // before anything is signed. Malformed Base64 makes the decoder throw
    // IllegalArgumentException, which ends up in authenticate's failure handling.
    if ((challenge == null || challenge.length != CHALLENGE_LENGTH)) {
      throw new SystemAuthenticationException("Server challenge is null or incorrect length");
    } else {
      byte[] clientRnd = new byte[CHALLENGE_SALT_LENGTH];
      sRand.nextBytes(clientRnd);

      byte[] buffer = new byte[CHALLENGE_LENGTH + CHALLENGE_SALT_LENGTH];
      // The signed buffer is the 32-byte server challenge at bytes 0-31, followed by the 8 client
      // random bytes at bytes 32-39, 40 bytes in all. Changing this order changes what is signed.
      System.arraycopy(challenge, 0, buffer, 0, 32);
      System.arraycopy(clientRnd, 0, buffer, 32, CHALLENGE_SALT_LENGTH);

      try {
        // Run privileged, so key store access is checked against this code's permissions, not the
        // caller's.
        byte[] signature = AccessController.doPrivileged(
          (PrivilegedExceptionAction<byte[]>) () -> keyHelper.sign(buffer));
        return new RpkChallengeResponseParameters(systemId, systemType, clientRnd, signature);
      } catch (PrivilegedActionException e) {
        throw new SystemAuthenticationException("Could not sign RPK challenge response:", e.getException());
      } catch (Exception e) {
        throw new SystemAuthenticationException("Could not sign RPK challenge response: ", e);
      }
    }
  }

  void resetAuthenticator() {
    log.finer(() -> "Starting resetAuthenticator");
    // Emptied first so that getConnectionInfo stops returning the old tokens. Jobs are then
    // cancelled before the key entry is deleted.
    cachedConnectionInfoMap = Collections.emptyMap();
    cancelAuth();
    cancelRenewal();
    clearAuthentication();
    setRegistrationState(BSystemRegistrationState.unregistered);
    setSystemGuid("");
    try {
      // The old key entry is deleted before a new id and key are made; during start no helper
      // holds it yet. Any failure here is logged, and validation and re-authentication still run.
      if (keyHelper != null) {
        keyHelper.deleteKeyEntry();
      }
      String systemClass = AccessController.doPrivileged(
        (PrivilegedExceptionAction<String>) () -> {
          String s = System.getenv(SYSTEM_CLASS_ENV_VAR_NAME);
          return s != null ? s : "N4";
        }
      );
      initialize(systemClass);
      String systemId = getSystemId();
      // The new key goes to the HSM if one is available, else to the user store. The chosen type
      // is saved for the next start.
      keyHelper = makeKeyStoreHelper(getKeyStorePrefix() + systemId, systemId);
      setKeyStoreType(keyHelper instanceof HsmSignatureKeyStoreHelper ? BKeyStoreType.Hsm : BKeyStoreType.User);
      setSystemPublicKey(Base64.getEncoder().encodeToString(keyHelper.getPublicKey().getEncoded()));
    }
    catch (Exception e) {
      log.log(Level.WARNING, "Error clearing or setting keys used by the RPK Authenticator",
        log.isLoggable(Level.FINE) ? e : null);
    }
    // Validates the new id; unless a dev-test component supplied the template, it carries the
    // current host id.
    validateSystemInfo();
    if (canAuthenticate()) {
      authAsync();
    }
    else {
      log.info("Cannot authenticate, check configuration settings.");
    }
    log.finer(() -> "Completed resetAuthenticator");
  }

  ////////////////////////////////////////////////////////////////
  // Helper Classes
  ////////////////////////////////////////////////////////////////

  public static final class ConnectionInfo {
    /**
     * One connection entry: path is the host name, userName the id and password the token, SAS or
     * bearer.
     */
    public ConnectionInfo(String userName, String password, String path) {
      this.userName = userName;
      this.password = password;
      this.path = path;
    }

    public String getUserName() {
      return userName;
    }

    public String getPassword() {
      return password;
    }

    public String getPath() {
      return path;
    }

    private final String userName;
    private final String password;
    private final String path;
  }

  public enum AuthenticationType {
    /**
     * The initial attempt of the current service life cycle to authenticate.  On failure it is
     * retried after one minute.
     */
    INITIAL,
    /**
     * A scheduled renewal of the authentication.  On failure it is retried after the renewal
     * failure interval.
     */
    RENEWAL,
  }

  /**
   * Get the IoT Hub connection information from the connection info mapping, or an empty Optional if the data could
   * not be obtained.
   *
   * @param connections a map of connection information as obtained by calling
   * {@link #systemConnections(String, String)}.
   */
  private static Optional<ConnectionInfo> getIotHubConnectionInfo(Map<String, ConnectionInfo> connections) {
    if (connections == null) {
      return Optional.empty();
    }

    // IoTHub2 is preferred over IoTHub.
    ConnectionInfo iotHubInfo = connections.get("IoTHub2");
    if (iotHubInfo == null) {
      iotHubInfo = connections.get("IoTHub");
    }
    return Optional.ofNullable(iotHubInfo);
  }

  /**
   * @return Whether the SAS token is expired, or an empty Optional if this could not be determined.
   */
  private static Optional<Boolean> isSasTokenExpired(String token)
  {
    try {
      if (isSasToken(token)) {
        Map<String, String> sasParams = parseSasToken(token);

        String sasValueSe = sasParams.get(SAS_KEY_SE);
        if (sasValueSe != null) {
          long epochSec = Long.parseLong(sasValueSe);
          // Expiry is moved earlier by the clock skew. With the default skew of 3600 seconds, a
          // token whose "se" is T counts as expired from T minus one hour, so it is refreshed an
          // hour early.
          BAbsTime expirationTime = BAbsTime.make((epochSec - jwtExpirationClockSkew) * 1000);
          BAbsTime now = BAbsTime.now();
          log.config(() -> String.format("Expiration time from token: %s", expirationTime));
          return Optional.of(expirationTime.isBefore(now));
        }
      }
    }
    catch (Exception e) {
      log.fine(() -> String.format("Could not determine expiration of token: %s", e));
    }
    return Optional.empty();
  }

  /**
   * @return Whether the bearer token is expired, or an empty Optional if this could not be determined.
   */
  private static Optional<Boolean> isBearerTokenExpired(String token) {
    try {
      JSONObject claims = null;
      // A JWT is three dot-separated parts, with the claims in the second. "exp" is epoch seconds,
      // shifted by the same clock skew.
      Matcher matcher = JWT_PATTERN.matcher(token);
      if (matcher.matches()) {
        String claimsStr = new String(Base64.getDecoder().decode(matcher.group(2)), StandardCharsets.UTF_8);
        claims = new JSONObject(claimsStr);
      }

      if (claims != null && claims.has("exp")) {
        log.config(() -> "Testing token for refresh");
        BAbsTime expirationTime = BAbsTime.make((claims.getLong("exp") - jwtExpirationClockSkew) * 1000);
        BAbsTime now = BAbsTime.now();
        log.config(() -> String.format("Expiration time from token: %s", expirationTime));
        return Optional.of(expirationTime.isBefore(now));
      }
    }
    catch (Exception e) {
      log.fine(() -> String.format("Could not determine expiration of token: %s", e));
    }
    return Optional.empty();
  }

  /**
   * Helper method to determine whether the token is an IoT SAS token or another auth bearer token
   *
   * @return true if the token is a SAS token
   */
  public static boolean isSasToken(String sasToken) {
    if (sasToken == null || sasToken.isEmpty()) {
      return false;
    }
    // Leading whitespace is ignored.
    return sasToken.trim().startsWith(SAS_TOKEN_PREFIX);
  }

  /**
   * @return A map of the SAS token parameters
   */
  private static Map<String, String> parseSasToken(String sasToken) {
    Map<String, String> sasParams = new HashMap<>();
    if (sasToken == null || sasToken.isEmpty()) {
      return sasParams;
    }
    try {
      // Finds each key=value pair between '&' separators; "SharedAccessSignature
      // sr=a&sig=b&se=123" gives sr, sig and se.
      Matcher matcher = SAS_PATTERN.matcher(sasToken);
      while (matcher.find()) {
        String key = matcher.group(1);
        String value = matcher.group(2);

        if (key == null || key.isEmpty()) {
          continue;
        }

        if (value == null) {
          value = "unavailable";
        } else {
          // URLDecoder throws on malformed escapes. The catch below keeps the pairs parsed so far.
          value = URLDecoder.decode(value.trim(), "UTF-8");
        }
        sasParams.put(key, value);
      }
    } catch (Exception e) {
      log.log(Level.CONFIG, "An error occured while parsing the SAS Token.", e);
    }
    return sasParams;
  }

  // Renewal interface implementation

  /**
   * Schedule the next renewal of the authentication after a delay.
   * Once scheduled, authentication will be attempted in the background.
   *
   * @param minutes The delay in minutes.
   */
  protected void scheduleRenewal(int minutes, AuthenticationType type) {
    // A zero interval comes, for example, from calculateRenewal when no usable token expiry was
    // found.
    if (minutes <= 0) {
      // zero or less is taken to mean don't schedule
      return;
    }

    // The renewal runs authSync on the same executor that authAsync submits to. Any earlier
    // renewal is cancelled without interruption, so only one renewal chain remains.
    if (renewalFuture != null) {
      renewalFuture.cancel(false);
    }
    renewalFuture = getExecutor().schedule(() -> authSync(type), minutes, TimeUnit.MINUTES);
    log.config(() -> "Next RpkAuthenticator token renewal scheduled for: " +
      ZonedDateTime.now().plusMinutes(minutes).format(SAS_DATE_FORMATTER));
  }

  /**
   * If a renewal operation has been scheduled for future execution, cancel it.  If the
   * renewal operation is currently executing, interrupt it.
   */
  protected void cancelRenewal() {
    if (renewalFuture != null) {
      if (!renewalFuture.isDone()) {
        renewalFuture.cancel(true);
      }
      renewalFuture = null;
    }
  }

  /**
   * Get the interval (in minutes) on which to renew authentication.
   * If an {@code renewalInterval} dynamic property exists and is a
   * BRelTime, get and return its value.  Otherwise calculate the
   * renewal interval based on authentication length.
   *
   * @return The renewal interval.
   */
  public BRelTime getRenewalInterval() {
    BRelTime interval;
    Property p = getProperty("renewalInterval");
    // A dynamic renewalInterval property of type BRelTime overrides the computed value; other
    // types are ignored.
    if ((p != null) && p.getType().is(BRelTime.TYPE)) {
      interval = ((BRelTime)get(p).as(BRelTime.class));
    }
    else {
      interval = calculateRenewal();
    }

    return interval;
  }

  /**
   * Get the interval (in minutes) on which to renew authentication after a renewal failure.
   * If an {@code renewalFailureInterval} dynamic property exists and is a
   * BRelTime, get and return its value.  Otherwise calculate the
   * renewal interval based on authentication length.
   *
   * @return The renewal failure interval.
   */
  public BRelTime getRenewalFailureInterval() {
    BRelTime interval;
    Property p = getProperty("renewalFailureInterval");
    // Without an override, failure retries use the same computed interval as normal renewals.
    if ((p != null) && p.getType().is(BRelTime.TYPE)) {
      interval = ((BRelTime)get(p).as(BRelTime.class));
    }
    else {
      interval = calculateRenewal();
    }

    return interval;
  }

  /**
   * Calculate the interval (in minutes) on which to renew authentication.
   * @return The renewal interval.
   */
  private BRelTime calculateRenewal() {
    BRelTime interval = BRelTime.make(0);
    ConnectionInfo iotHubInfo = getIotHubConnectionInfo(cachedConnectionInfoMap).orElse(null);
    // Without IoT Hub connection info the interval is zero, which scheduleRenewal treats as "do
    // not schedule".
    if (iotHubInfo == null) {
      return interval;
    }

    try {
      Map<String, String> sasParams = parseSasToken(iotHubInfo.getPassword());
      String expEpochSecStr = sasParams.get(SAS_KEY_SE);
      if (expEpochSecStr != null) {
        long expEpochSec = Long.parseLong(expEpochSecStr);
        long intervalSec = expEpochSec - Instant.now().getEpochSecond();
        // Tokens valid for more than 1200 seconds (20 minutes) are renewed at half their remaining
        // life; 7200 seconds left gives a 3600-second interval. Shorter lifetimes get one minute.
        // An interval too large for an int throws, is logged below, and leaves the interval at
        // zero.
        if (intervalSec > 1200) {
          interval = BRelTime.makeSeconds(Math.toIntExact(intervalSec / 2));
        }
        else {
          // Set a lower limit of each minute for now, even though the token might be expired. The next attempt
          // to authenticate will create a likewise minute-level interval.
          interval = BRelTime.makeMinutes(1);
          ZonedDateTime expDateTime =
            ZonedDateTime.ofInstant(Instant.ofEpochSecond(expEpochSec), ZoneId.systemDefault());
          log.log(Level.WARNING, "The Iot Hub connection token expires too soon for scheduled renewal: " +
            expDateTime.format(SAS_DATE_FORMATTER) + "  (" + expEpochSecStr + ')');
        }
      }
    }
    catch (Exception e) {
      log.log(Level.CONFIG, "An error occurred while calculating the IoT Hub token renewal interval: ", e);
    }

    return interval;
  }

  /**
   * Get the executor used to execute renewal and authentication operations.
   */
  public ScheduledExecutorService getExecutor() {
    return executor;
  }

  private void registerTransport() {
    // Grab the shared transport instance from the connection service
    getConnectionService().ifPresent(ccs -> messagingChannel = (BMessagingChannel) ccs.getChannel(MESSAGING));
    // Without the channel, canAuthenticate stays false for this service run.
    if (messagingChannel == null) {
      log.warning("Could not find messaging channel for use by the RPK Authenticator; will not be able to authenticate!");
    }
  }

  /**
   * Make an IKeyStoreHelper to be used to manage a specified key entry for the specified subject.
   * This will return an HSM key store helper if an HSM is available or a user key store helper if the HSM is not available.
   */
  protected IKeyStoreHelper makeKeyStoreHelper(String alias, String subject)
    throws Exception {
    HsmManager hsmManager = Nre.getHsmManager();
    Optional<KeyStore> hsmKeyStoreOpt = loadHsmKeyStore(hsmManager, makeKeyStoreSupplier("NiagaraHsm"));
    IKeyStoreHelper keyStoreHelper;
    // The HSM helper is built without alias or subject; those apply only to the user key store.
    if (hsmKeyStoreOpt.isPresent()) {
      keyStoreHelper = makeHsmKeyStoreHelper(hsmKeyStoreOpt.get());
    }
    else {
      Optional<IKeyStore> userKeyStoreOpt = loadUserKeyStore();
      if (userKeyStoreOpt.isPresent()) {
        keyStoreHelper = makeUserKeyStoreHelper(userKeyStoreOpt.get(), alias, subject);
      }
      else {
        // Having neither store is the only case that throws.
        throw new Exception("Cannot make a key store helper because there is no key store available.");
      }
    }
    return keyStoreHelper;
  }

  /**
   * Make an IKeyStoreHelper based on key store type.
   * @param alias the key entry umbrella string for the platform.
   * @param subject the system id for key entries in the HSM.
   * @param type the keystore type registered previously (if existing) for system - will determine which keystore is checked for the the system entry.
   * @return the keystore helper
   * @throws Exception if there is no key store available, or the type passed in cannot be matched to an existing keystore entry
   */
  protected IKeyStoreHelper makeKeyStoreHelper(String alias, String subject, BKeyStoreType type) throws Exception {
    IKeyStoreHelper keyStoreHelper;
    switch (type.getOrdinal()) {
      case 1 -> {
        // Hsm: if registered as HSM, make sure that key store is still available.
        Optional<KeyStore> hsmKeyStoreOpt = loadHsmKeyStore(Nre.getHsmManager(), makeKeyStoreSupplier("NiagaraHsm"));
        if (hsmKeyStoreOpt.isPresent()) {
          keyStoreHelper = makeHsmKeyStoreHelper(hsmKeyStoreOpt.get());
        }
        else {
          throw new Exception("Cannot make a key store helper because the HSM key store is not available.");
        }
      }
      case 2 -> {
        // User: if registered as User, make sure that user key store is still available, and that key entry continues to exist there.
        Optional<IKeyStore> userKeyStoreOpt = loadUserKeyStore();
        if (userKeyStoreOpt.isPresent()) {
          // A missing entry throws rather than creating a new key, so a system saved as User never
          // silently changes its key pair.
          if (userKeyStoreOpt.get().isKeyEntry(alias)) {
            keyStoreHelper = makeUserKeyStoreHelper(userKeyStoreOpt.get(), alias, subject);
          }
          else {
            throw new Exception("Cannot make a key store helper because the expected user key entry was not found.");
          }
        }
        else {
          throw new Exception("Cannot make a key store helper because the user key store is not available.");
        }
      }
      default -> {
        // If keystore type is unknown (previously uninitialized or error loading the system), determine keystore
        // from whether key already exists in the user keystore, else just call the normal function -
        // --if HSM is present, create a new key for HSM, else create new keystore in user key store.
        Optional<IKeyStore> userKeyStoreOpt = loadUserKeyStore();
        // An existing user-store entry is reused even when an HSM is present, keeping the existing
        // key.
        if (userKeyStoreOpt.isPresent() && userKeyStoreOpt.get().isKeyEntry(alias)) {
          keyStoreHelper = makeUserKeyStoreHelper(userKeyStoreOpt.get(), alias, subject);
        } else {
          keyStoreHelper = this.makeKeyStoreHelper(alias, subject);
        }
      }
    }
    return keyStoreHelper;
  }

  protected Optional<IKeyStore> loadUserKeyStore() {
    Optional<IKeyStore> keyStoreOpt;
    try {
      keyStoreOpt = Optional.of(getUserKeyStore());
    }
    catch (Exception e) {
      // A failure becomes an empty Optional; callers decide whether that is fatal.
      log.log(Level.WARNING, "Failed to get the user keystore.",
              log.isLoggable(Level.FINE) ? e : null);
      keyStoreOpt = Optional.empty();
    }
    return keyStoreOpt;
  }

  protected Optional<KeyStore> loadHsmKeyStore(HsmManager hsmManager, Supplier<KeyStore> keyStoreSupplier) {
    Optional<KeyStore> hsmKeyStoreOpt;
    try {
      hsmKeyStoreOpt = HsmSignatureKeyStoreHelper.getHsmKeyStore(hsmManager, keyStoreSupplier);
    }
    catch (Exception e) {
      log.log(Level.WARNING, "Failed to get the hardware security module keystore.",
              log.isLoggable(Level.FINE) ? e : null);
      hsmKeyStoreOpt = Optional.empty();
    }
    return hsmKeyStoreOpt;
  }

  /**
   * Make a keystore helper for using the user keystore.
   */
  protected IKeyStoreHelper makeUserKeyStoreHelper(IKeyStore userKeyStore, String alias, String subject)
          throws Exception {
    // User-store keys are EC key pairs that sign with SHA256withECDSA.
    SignatureSupplier sigSupplier = new SignatureSupplier("SHA256withECDSA");
    EcdsaKeyPairGeneratorSupplier kpGenSupplier = new EcdsaKeyPairGeneratorSupplier();
    IKeyStoreHelper keyHelper = new SignatureKeyStoreHelper(userKeyStore, alias, subject, kpGenSupplier, sigSupplier);
    return keyHelper;
  }

  /**
   * Make a keystore helper for using the HSM keystore.
   */
  protected IKeyStoreHelper makeHsmKeyStoreHelper(KeyStore hsmKeyStore) throws Exception {
    SignatureSupplier sigSupplier = new SignatureSupplier("SHA256WITHECDSA.NiagaraHsm");
    IKeyStoreHelper hsmKeystoreHelper = new HsmSignatureKeyStoreHelper(hsmKeyStore, sigSupplier);
    return hsmKeystoreHelper;
  }

  /**
   * Get the prefix of the key entry for this system.
   * @return String the prefix to the key entry
   */
  protected String getKeyStorePrefix() {
    // Key aliases are this prefix plus the system id, e.g. "Cloud_GUID:" followed by the UUID.
    return "Cloud_";
  }

  /**
   * Get the user key store.
   */
  protected IKeyStore getUserKeyStore() throws Exception {
    return CertManagerFactory.getInstance().getKeyStore();
  }

  private static Supplier<KeyStore> makeKeyStoreSupplier(String name) {
    return () -> {
      try {
        return KeyStore.getInstance(name);
      }
      catch (KeyStoreException e) {
        // Wrapped to fit Supplier. loadHsmKeyStore catches it and reports no HSM.
        throw new RuntimeException(e);
      }
    };
  }

  @Override
  public void spy(SpyWriter out)
    throws Exception {
    super.spy(out);
    out.startProps();
    out.trTitle("BRpkAuthenticator", 2);
    out.prop("executor", executor);
    out.prop("messagingChannel", messagingChannel);
    out.prop("jwtExpirationClockSkew", jwtExpirationClockSkew);
    out.prop("renewalFuture", renewalFuture);
    if (renewalFuture != null) {
      out.prop("Time until renewal", BRelTime.make(renewalFuture.getDelay(TimeUnit.MILLISECONDS)));
    }
    Map<String, ConnectionInfo> connectionInfo = cachedConnectionInfoMap;
    out.prop("Connection Information Size", connectionInfo.size());
    out.endProps();
    for (Map.Entry<String, ConnectionInfo> connectionInfoEntry : connectionInfo.entrySet()) {
      out.startProps("Connection Information: " + connectionInfoEntry.getKey());

      String password = connectionInfoEntry.getValue().getPassword();
      out.prop("User(guid)", connectionInfoEntry.getValue().getUserName());
      out.prop("URL(path)", connectionInfoEntry.getValue().getPath());
      if (isSasToken(password)) {
        Map<String, String> sasParams = parseSasToken(password);
        for (Map.Entry<String, String> stringStringEntry : sasParams.entrySet()) {
          String sasValue = stringStringEntry.getValue();
          StringBuilder sasValueStr = new StringBuilder(sasValue);
          if (SAS_KEY_SE.equals(stringStringEntry.getKey())) {
            try {
              long epochSec = Long.parseLong(sasValue);
              ZonedDateTime expDateTime =
                ZonedDateTime.ofInstant(Instant.ofEpochSecond(epochSec), ZoneId.systemDefault());
              sasValueStr.append(expDateTime.format(SAS_DATE_FORMATTER)).append("  (").append(sasValue).append(')');
            }
            catch (Exception e) {
              log.log(Level.CONFIG, "An error occurred while formatting the SAS token expiration date: ", e);
            }
          }
          out.prop(stringStringEntry.getKey(), sasValueStr.toString());
        }
      }
      else {
        BearerTokenInfo tokenInfo = new BearerTokenInfo(password);
        out.prop("algorithm", tokenInfo.getSpecificClaim("alg"));
        out.prop("systemId", tokenInfo.getSpecificClaim("SystemId"));
        out.prop("systemType", tokenInfo.getSpecificClaim("systemType"));
        out.prop("issuer", tokenInfo.getSpecificClaim("iss"));
        out.prop("audience", tokenInfo.getSpecificClaim("aud"));
        out.prop("notBefore", tokenInfo.getSpecificClaim("nbf"));
        out.prop("expirationTime", tokenInfo.getSpecificClaim("exp"));
      }

      out.endProps();
    }

    out.startProps("Encryption Information");
    SecureRandom sr = sRand;
    out.prop("SecureRandom", safeString(sr, "SecureRandom"));
    if (sr != null) out.prop("SR algorithm", sr.getAlgorithm());
    IKeyStoreHelper helper = keyHelper;
    PublicKey publicKey = helper != null ? helper.getPublicKey() : null;
    if (publicKey != null) spy(publicKey, out);
    out.endProps();
  }

  static String safeString(Object o, String message)
  {
    // Returns "null" for null, else the message, else the class name.
    return o == null ? "null" : message != null ? message : o.getClass().toString();
  }

  private static void spy(PublicKey pubk, SpyWriter out)
  {
    out.prop("Public Key", Base64.getEncoder().encodeToString(pubk.getEncoded()));
    out.prop("Key algorithm", pubk.getAlgorithm());
    out.prop("Key format", pubk.getFormat());
  }

  private static final Lexicon lex = Lexicon.make("cloudLinkForge");
  private static final Logger log = Logger.getLogger("cloudLink.auth.forge");
  private static final String SYSTEM_CLASS_ENV_VAR_NAME = "cloud_id_systemClass";
  private static final String GATEWAY_ID_ENV_VARIABLE_NAME = "PELION_DEVICE_ID";
  private static final String GATEWAY_ID_NOT_FOUND_VARIABLE_VALUE = "";
  private static final int SYSTEM_OWNERSHIP_CODE_LEN = 24;  // Length of the ownership code
  // Parse JWT
  private static final Pattern JWT_PATTERN = Pattern.compile("([^.]+)\\.([^.]+)\\.([^.]+)");
  // Parse SAS Token
  private static final String SAS_TOKEN_PREFIX = "SharedAccessSignature";
  private static final Pattern SAS_PATTERN = Pattern.compile("(\\w+)=([^&]+)(?:&|$)");  // keys & values are URL-encoded
  private static final String SAS_KEY_SE = "se";  // the epoch date of expiration as a long
  private static final DateTimeFormatter SAS_DATE_FORMATTER = DateTimeFormatter.ofPattern("dd-MMM-yy h:mm a z");
  // Position of the host id in "N4:<station>:<host id>".
  private static final int HOSTID_INDEX = 2;
  private static final int MAX_SAFE_NAME_LEN = 23;
  private static final int MAX_KEYCHECK_ITERS = 99;
  private static final int ITERS_LEN = 2;
  private static SecureRandom sRand;
  private static final Pattern PASSWORD_PATTERN = Pattern.compile("\"Password\":\\s*\"[^\"]*\"");
  private static final int UX_REAUTH_TIMEOUT = 5;  // The timeout interval, in minutes, when user requests reauthentication from UX
  private static final int DEFAULT_AUTH_RETRY_DELAY = 1;  // The default scheduled authentication retry delay, in minutes
  // volatile because it is replaced on the executor thread and read by any thread calling
  // getConnectionInfo.
  private volatile Map<String, ConnectionInfo> cachedConnectionInfoMap = Collections.emptyMap();
  private ScheduledExecutorService executor;
  private Future<BSystemAuthenticationState> authFuture;  // a future for scheduled or running auth jobs
  private ScheduledFuture<BSystemAuthenticationState> renewalFuture;  // a future for scheduled or running renewal jobs
  private final CompletableFuture<Void> whenStarted = new CompletableFuture<>();

  /**
   * The expiration time skew of a JWT, represented in seconds. Used when determining if a token is expired.
   */
  private static final long jwtExpirationClockSkew = Long.getLong("niagara.cloud.jwt.expiration.skew", BRelTime.HOUR.getSeconds());

  protected IKeyStoreHelper keyHelper;  // holds an object which can access public/private key pair of this system
  private BMessagingChannel messagingChannel;


  // Json field constants
  public static final String SYSTEM_GUID = "systemGuid";
  public static final String SYSTEM_TYPE = "systemType";
  private static final String MESSAGING = "Messaging";

  // RPK authentication call constants
  private static final int CHALLENGE_LENGTH = 32;
  // The client random appended after the 32-byte challenge.
  private static final int CHALLENGE_SALT_LENGTH = 8;
  private static final String CLIENT_RANDOM = "ClientRandom";
  private static final String CLIENT_RANDOM_SIGNATURE = "ClientRandomSignature";
  public static final String SYSTEM_CONNECTIONS_API = "/api/system/connections";
  public static final String RPK_CHALLENGE_API = "/api/authentication/rpkchallenge";
  public static final String RPK_CHALLENGE_RESPONSE_API = "/api/authentication/rpkchallengeresponse";

  static {
    try {
      // Falls back to the default SecureRandom when no strong algorithm is configured.
      sRand = SecureRandom.getInstanceStrong();
    }
    catch(NoSuchAlgorithmException ex) {
      sRand = new SecureRandom();
      log.log(Level.CONFIG, ex.getMessage(),
        log.isLoggable(Level.FINE) ? ex : null);
    }
  }

}
