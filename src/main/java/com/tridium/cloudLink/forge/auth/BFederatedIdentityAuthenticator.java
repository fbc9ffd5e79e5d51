/*
 * Registers this station with a federated identity service and keeps the client certificates that
 * the cloud connection uses to authenticate. doStartRegistration gets a device code and user code,
 * then checkRegistered polls until the server returns a device UUID, which becomes the system id.
 * makeBootstrapCSR then stores a long-lived bootstrap certificate and trusts its issuer, and
 * makeRollingCsr obtains a short-lived rolling certificate; after that, deviceProvisioning polls
 * for configuration and may start an IoTHub registration. A single background scheduled executor
 * runs every delayed retry, plus a weekly checkCertExpiration that renews certificates nearing
 * expiry and raises or clears an offnormal alarm through AlarmSupport. The messaging channel found
 * at service start carries every HTTP request, and syncObj guards the system id hand-off and the
 * one-time provisioning start.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.RsaKeyPairGeneratorSupplier;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.provisioning.BCloudLinkProvisioning;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.HttpStatusException;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NX509CertificateEntry;

import java.io.IOException;
import java.security.AccessController;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

import org.jetbrains.annotations.NotNull;

/**
 * Slots are declared through Niagara annotations; implementing BIAlarmSource lets the ackAlarm
 * action reach doAckAlarm so certificate-expiration alarms can be acknowledged.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "registrationState",
    type = "BSystemRegistrationState",
    defaultValue = "BSystemRegistrationState.DEFAULT",
    flags = 257),
  @NiagaraProperty(name = "authenticationState",
    type = "BSystemAuthenticationState",
    defaultValue = "BSystemAuthenticationState.DEFAULT",
    flags = 259),
  @NiagaraProperty(name = "authenticatorId",
    type = "BString",
    defaultValue = "BString.make(AUTH_PLATFORM_TYPE_FEDERATED)",
    flags = 1,
    override = true),
  @NiagaraProperty(name = "userCode",
    type = "String",
    defaultValue = "",
    flags = 3),
  @NiagaraProperty(name = "deviceCode",
    type = "String",
    defaultValue = "",
    flags = 7),
  @NiagaraProperty(name = "userRegistrationUrl",
    type = "BOrd",
    defaultValue = "BOrd.NULL",
    flags = 3),
  @NiagaraProperty(name = "codeExpiration",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = 3),
  @NiagaraProperty(name = "registrationHost",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 5),
  @NiagaraProperty(name = "deviceUuidDelay",
    type = "BRelTime",
    defaultValue = "BRelTime.make(10000)",
    flags = 5),
  @NiagaraProperty(name = "hostId",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 5),
  @NiagaraProperty(
    name = "provisioning",
    type = "BCloudLinkProvisioning",
    defaultValue = "BCloudLinkProvisioning.DEFAULT",
    flags = 5),
  @NiagaraProperty(name = "alarmSourceInfo",
    type = "BAlarmSourceInfo",
    defaultValue = "initAlarmSourceInfo()")
})
@NiagaraActions({
  // startRegistration is the user-facing action; ackAlarm takes an alarm record and reports
  // through a BBoolean whether AlarmSupport accepted the acknowledgement.
  @NiagaraAction(name = "startRegistration",
    flags = 257),
  @NiagaraAction(
    name = "ackAlarm",
    parameterType = "BAlarmRecord",
    defaultValue = "new BAlarmRecord()",
    returnType = "BBoolean",
    flags = 4)
})
public class BFederatedIdentityAuthenticator extends BAbstractClientAuthenticator
  implements BIAlarmSource
{
////////////////////////////////////////////////////////////////
// Control
////////////////////////////////////////////////////////////////

  public BAbsTime getCodeExpiration() {
    return (BAbsTime) get(codeExpiration);
  }

  public void setCodeExpiration(BAbsTime v) {
    set(codeExpiration, v, null);
  }

  // Holds the registration URL from a successful bootstrap response, made into an ord so it can be
  // shown to the user along with the user code.
  public BOrd getUserRegistrationUrl() {
    return (BOrd) get(userRegistrationUrl);
  }

  public void setUserRegistrationUrl(BOrd v) {
    set(userRegistrationUrl, v, null);
  }

  // The device code from the bootstrap response; checkRegistered and the bootstrap CSR send it so
  // the server can link them to that registration.
  public String getDeviceCode() {
    return getString(deviceCode);
  }

  public void setDeviceCode(String v) {
    setString(deviceCode, v, null);
  }

  // The user code is only stored here for display; no request in this class sends it.
  public String getUserCode() {
    return getString(userCode);
  }

  public void setUserCode(String v) {
    setString(userCode, v, null);
  }

  public BSystemRegistrationState getRegistrationState() {
    return (BSystemRegistrationState) get(registrationState);
  }

  public void setRegistrationState(BSystemRegistrationState v) {
    set(registrationState, v, null);
  }

  public BSystemAuthenticationState getAuthenticationState() {
    return (BSystemAuthenticationState) get(authenticationState);
  }

  public void setAuthenticationState(BSystemAuthenticationState v) {
    set(authenticationState, v, null);
  }

  // Base address given to every request builder; it is not checked for emptiness before a request
  // is sent.
  public String getRegistrationHost() {
    return getString(registrationHost);
  }

  public void setRegistrationHost(String v) {
    setString(registrationHost, v, null);
  }

  // Millisecond delay before the first device UUID poll, and between rolling CSR retries and
  // IoTHub status polls; the default of 10000 gives 10 seconds.
  public BRelTime getDeviceUuidDelay() { return (BRelTime) get(deviceUuidDelay); }

  public void setDeviceUuidDelay(BRelTime v) { set(deviceUuidDelay, v, null); }

  // An empty host id is filled in and persisted by doStartRegistration, so later registrations
  // reuse the same value.
  public String getHostId() {
    return getString(hostId);
  }

  public void setHostId(String v) {
    setString(hostId, v, null);
  }

  // The provisioning component supplies the configuration identifier sent with each provisioning
  // poll and receives the configuration and new identifier back.
  public BCloudLinkProvisioning getProvisioning() {
    return (BCloudLinkProvisioning) get(provisioning);
  }

  public void setProvisioning(BCloudLinkProvisioning v) {
    set(provisioning, v, null);
  }

  public BAlarmSourceInfo getAlarmSourceInfo() {
    return (BAlarmSourceInfo) get(alarmSourceInfo);
  }

  public void setAlarmSourceInfo(BAlarmSourceInfo v) {
    set(alarmSourceInfo, v, null);
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Starts the Federated Identity registration.
   */
  public void startRegistration() {
    // Follows the Niagara action pattern: invoke dispatches to doStartRegistration on the
    // component.
    invoke(startRegistration, null, null);
  }

  public BBoolean ackAlarm(BAlarmRecord parameter) {
    return (BBoolean) invoke(ackAlarm, parameter, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BFederatedIdentityAuthenticator.class);

  @Override
  public void serviceStarted() throws Exception {
    // A missing connection service maps to true through orElse, so startup stops here. The
    // executor, alarm support and messaging channel are then never set, and every later request or
    // schedule depends on them.
    if (getConnectionService().map(c -> c.isFatalFault()).orElse(true)) {
      return;
    }
    super.serviceStarted();
    // The alarm support is bound to the current alarmSourceInfo value, so edits made after start
    // take effect only on the next start.
    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());
    // All polls and retries are scheduled on this single background thread. The whenComplete
    // callbacks run on whatever thread completes the request, though, so callbacks and scheduled
    // tasks can overlap.
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor("federatedIdentityAuth",
      2, TimeUnit.MINUTES);
    // The first expiration check runs one minute after the connection service reports ready; each
    // check then reschedules itself.
    getConnectionService().ifPresent(ccs ->
      ccs.registerForConnectionServiceReady(() ->
        executor.schedule(this::checkCertExpiration, 1, TimeUnit.MINUTES)));
    registerTransport();
  }

  @Override
  public void serviceStopped() throws Exception {
    // shutdownNow cancels every pending poll, retry and expiration check; the null check covers a
    // start that returned early.
    super.serviceStopped();
    if (executor != null) {
      executor.shutdownNow();
    }
  }

  @Override
  public void addMessageHandlerProperties(BAbstractTransport transport, String audience,
                                          Map<String, Object> encoderProps) {
    // The encoder gets the current certificate alias, which is null when neither a rolling nor a
    // bootstrap entry exists for the system id.
    encoderProps.put("cert-alias", getCertAlias());
  }

  // Returns a new, empty, mutable map on each call.
  public Map<String, Object> getPlatformProperties() {
    return new HashMap<>();
  }

  @Override
  public boolean canAuthenticate() {
    // Authentication is possible once getCertAlias finds a rolling or bootstrap entry in the key
    // store for the current system id.
    return getCertAlias() != null;
  }

  public boolean isRegistered() {
    return getRegistrationState().isRegistered();
  }

  /**
   * Service types list.
   */
  @Override
  public Type[] getServiceTypes() {
    return new Type[]{TYPE};
  }

  // Only the UNACKED_ALARM status bit is cleared on a successful ack; the ALARM bit stays until a
  // later certificate renewal succeeds in processCertRenewalResult. Any exception is logged and
  // reported as FALSE.
  public BBoolean doAckAlarm(BAlarmRecord alarmRecord) {
    try {
      boolean ack = alarmSupport.ackAlarm(alarmRecord);
      if (ack) {
        setStatus(BStatus.make(getStatus(), BStatus.UNACKED_ALARM, false));
      }
      return BBoolean.make(ack);
    } catch (Exception ex) {
      log.log(Level.WARNING, "Cannot process alarm ack:" + ex.getMessage(),
        log.isLoggable(Level.FINE) ? ex : null);
      return BBoolean.FALSE;
    }
  }

  // Does nothing when a certificate alias already exists or the authenticator is not operational.
  // Otherwise it clears the fault and the system id; the empty id is what lets checkRegistered
  // poll instead of aborting at once.
  public void doStartRegistration()  {
    if (getCertAlias() != null) {
      log.info("Start registration called when already registered");
      return;
    }
    if (!isOperational()) {
      log.warning("Start registration called when Authenticator is not operational");
      return;
    }
    setFaultCause("");
    setSystemId("");
    // Send HTTP message to bootstrap server to get registration code
    String platformName = (Sys.isStation() ? Sys.getStation().getStationName() : "");

    // first, check if host id is explicitly configured for this device
    String hostId = getHostId();
    // Host id precedence: an explicitly configured value, then the first BDevTestComponent child's
    // generated id, then the platform's own host id.
    if (hostId.isEmpty()) {
      BDevTestComponent[] devTest = getChildren(BDevTestComponent.class);
      if (devTest != null && devTest.length >= 1) {
        hostId = devTest[0].makeHostId();
      } else {
        hostId = Sys.getHostId();
      }
      setHostId(hostId);
    }
    FederatedIdentityBootstrapRequest request = new FederatedIdentityBootstrapRequest(getRegistrationHost(), platformName, hostId);
    // Requests go through the messaging channel under the "HTTP" key; this needs registerTransport
    // to have found the channel.
    CompletableFuture<IMessageResponse> reqFuture = messagingChannel.sendAsync("HTTP", request.toMessage(true));
    // Transport errors only set the fault cause. A successful response stores the codes and
    // schedules the first poll, with the default delay 10 seconds later. An unsuccessful response
    // is only logged and schedules no poll.
    reqFuture.whenComplete((resp, err) -> {
      if (err != null) {
        // Error during registration
        log.log(Level.SEVERE, "Error in Federated Identity init bootstrap: " + err.getMessage(),
          log.isLoggable(Level.FINE) ? err : null);
        setFaultCause(getInitError(err));
      } else {
        FederatedIdentityBootstrapResponse response = new FederatedIdentityBootstrapResponse((HttpResponseMessage)resp);
        if (response.isSuccessful()) {
          // store device code and user code, then poll for the device UUID
          log.config("received successful bootstrap registration response");
          setDeviceCode(response.getDeviceCode());
          setUserCode(response.getUserCode());
          setUserRegistrationUrl(BOrd.make(response.getRegistrationUrl()));
          setCodeExpiration(response.getExpirationTime());
          executor.schedule(this::checkRegistered, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS);
        } else {
          log.severe("bootstrap registration response missing device code");
        }
      }
    });
  }

  // Polls for the device UUID until the server returns one; an existing system id ends polling,
  // which stops duplicate scheduled polls.
  protected void checkRegistered() {
    if (!getSystemId().isEmpty()) {
      log.config("system id already set, aborting");
      return;
    }
    FederatedIdentityDeviceUuidRequest request = new FederatedIdentityDeviceUuidRequest(getRegistrationHost(), getDeviceCode());
    CompletableFuture<IMessageResponse> reqFuture = messagingChannel.sendAsync("HTTP", request.toMessage(true));
    reqFuture.whenComplete((resp, err) -> {
      // Expiry is checked before the kind of error, so any failure after codeExpiration stops
      // polling with the expired fault, even one that carries a retry header.
      if (err != null) {
        // Error during registration, or code timed out
        if (BAbsTime.now().isAfter(getCodeExpiration())) {
          log.log(Level.INFO, "User code expired before device registered", log.isLoggable(Level.FINE) ? err : null);
          setFaultCause(lex.get("fdi.expired"));
        } else if (err instanceof HttpStatusException) {
          // poll again after the interval given by the server
          HttpStatusException httpErr = (HttpStatusException) err;
          // Only the first value of the lowercase retry-after header is used, read as whole
          // seconds: "30" reschedules the poll 30 seconds later.
          List<String> values = (List<String>) httpErr.getHeaders().get("retry-after");
          if (values == null || values.isEmpty()) {
            log.log(Level.WARNING, "Device not registered and no server retry", log.isLoggable(Level.FINE) ? err : null);
            setFaultCause(getInitError(err));
            return;
          }
          try {
            int delay = Integer.parseInt(values.get(0));
            executor.schedule(this::checkRegistered, delay, TimeUnit.SECONDS);
          } catch (Exception e) {
            log.log(Level.SEVERE, "Error getting device registration retry interval",
              log.isLoggable(Level.FINE) ? e : null);
            log.log(Level.SEVERE, "Device not registered", log.isLoggable(Level.FINE) ? err : null);
          }
        } else {
          log.log(Level.SEVERE, "Error in Federated Identity get device uuid",
            log.isLoggable(Level.FINE) ? err : null);
        }
      } else {
        // Get device UUID out of the return message
        FederatedIdentityDeviceUuidResponse response = new FederatedIdentityDeviceUuidResponse((HttpResponseMessage) resp);
        if (response.isSuccessful()) {
          log.config("received device UUID");
          // The check and the set happen under syncObj, so when two overlapping polls both return
          // the same UUID, only one goes on to the CSR step. A different UUID replaces the stored
          // one.
          synchronized (syncObj) {
            if (!getSystemId().isEmpty() && getSystemId().equals(response.getDeviceUuid())) {
              log.info("system id already set, aborting");
              return;  // second call to checkRegistered was made, and we've already received the uuid
            } else {
              setSystemId(response.getDeviceUuid());
            }
          }
          setRegistrationState(BSystemRegistrationState.registered);
          // Marks the bootstrap chain as running so checkCertExpiration does not start its own
          // rolling CSR during it; the CSR steps clear it again on failure or on rolling success.
          registering = true;
          // Create and send certificate signing request
          makeBootstrapCSR();
        } else {
          // A non-error but unsuccessful reply uses the same retry-after rule from the response
          // headers. err is null here, which getInitError ignores.
          List<String> values = (List<String>) ((HttpResponseMessage) resp).getHeaders().get("retry-after");
          if (values == null || values.isEmpty()) {
            log.log(Level.SEVERE, "Device not registered and no server retry",
              log.isLoggable(Level.FINE) ? err : null);
            setFaultCause(getInitError(err));
            return;
          } else {

            try {
            int delay = Integer.parseInt(values.get(0));
            executor.schedule(this::checkRegistered, delay, TimeUnit.SECONDS);
            } catch (Exception e) {
              log.log(Level.SEVERE, "Error getting device registration retry interval",
                log.isLoggable(Level.FINE) ? e : null);
            }
          }
        }
      }
    });
  }

  // Generates a fresh RSA key pair and a self-signed certificate valid for 120 months, then sends
  // its CSR together with the device code. On success it stores the issuer and the signed chain,
  // then starts the rolling CSR. Every failure path marks authentication failed and clears
  // registering.
  protected void makeBootstrapCSR()  {
    setAuthenticationState(BSystemAuthenticationState.authenticationPending);
    KeyPairGenerator keyPairGen = new RsaKeyPairGeneratorSupplier().get();
    KeyPair keyPair = keyPairGen.generateKeyPair();
    // The alias joins the bootstrap prefix and the system id, e.g. system id "abc" gives
    // "FedIdBootstrap_abc"; getCertAlias and checkCertExpiration look up the same form.
    String alias = getBootstrapKeyStorePrefix() + getSystemId();
    FederatedIdentityCsrRequest request;
    try {
      NX509CertificateEntry cert = makeX509Certificate(keyPair, alias, 120);
      request = new FederatedIdentityCsrRequest.Builder(getRegistrationHost(),
        CertUtils.generateCSR(cert)).deviceCode(getDeviceCode()).build();
    } catch (Exception ex) {
      setFaultCause(lex.get("fdi.makeCsrError"));
      log.log(Level.SEVERE, "unable to generate certificate", log.isLoggable(Level.FINE) ? ex : null);
      setAuthenticationState(BSystemAuthenticationState.authenticationFailed);
      registering = false;
      return;
    }
    // A null message from the request builder is treated as a send failure rather than passed to
    // the channel.
    IMessage msg = request.toMessage(true);
    if (msg == null) {
      setFaultCause(lex.get("fdi.sendCsrError"));
      log.severe("unable to generate bootstrap CSR message");
      setAuthenticationState(BSystemAuthenticationState.authenticationFailed);
      registering = false;
      return;
    }
    CompletableFuture<IMessageResponse> reqFuture = messagingChannel.sendAsync("HTTP", msg);
    reqFuture.whenComplete((resp, err) -> {
      if (err != null) {
        // Error during registration
        log.log(Level.SEVERE, "Error in Federated Identity bootstrap CSR", log.isLoggable(Level.FINE) ? err : null);
        setFaultCause(getInitError(err));
        setAuthenticationState(BSystemAuthenticationState.authenticationFailed);
        registering = false;
      } else {
        try {
          FederatedIdentityCsrResponse response = new FederatedIdentityCsrResponse((HttpResponseMessage)resp);
          if (response.isSuccessful()) {
            log.config(response.getMessage());
            // trust the issuing CA and store the signed bootstrap certificate
            AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> {
              ITrustStore userTrustStore = CertManagerFactory.getInstance().getUserTrustStore();
              X509Certificate[] certChain = response.getCertificates();
              // The last certificate of the returned chain is saved as the trust entry under
              // FDI_CA_ALIAS, replacing any earlier entry with that alias.
              userTrustStore.setCertificateEntry(FDI_CA_ALIAS, certChain[certChain.length - 1]);
              userTrustStore.save();
              IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
              // The private key is stored with an empty password and the full returned chain, so
              // getCertAlias finds the bootstrap alias from now on.
              userKeyStore.setKeyEntry(alias, keyPair.getPrivate(), EMPTY_CHARS, certChain);
              userKeyStore.save();
              return null;
            });
            // Runs only after the bootstrap entry is saved, because the rolling request is
            // authenticated with the alias getCertAlias now returns.
            makeRollingCsr();
          } else {
            setFaultCause(lex.get("fdi.CsrResponseError"));
            log.severe(() -> "Bootstrap CSR response: " + response.getMessage());
            setAuthenticationState(BSystemAuthenticationState.authenticationFailed);
            registering = false;
          }
        } catch (Exception ex) {
          if (ex instanceof PrivilegedActionException) {
            ex = (Exception)ex.getCause();
          }
          setFaultCause(lex.get("fdi.CsrResponseError"));
          log.log(Level.SEVERE, "Error processing bootstrap certificate signing request response",
            log.isLoggable(Level.FINE) ? ex : null);
          setAuthenticationState(BSystemAuthenticationState.authenticationFailed);
          registering = false;
        }
      }
    });
  }

  // Requests a rolling certificate valid for 3 months, authenticated with the current alias: the
  // rolling one if it is unexpired, else the bootstrap one. The returned future lets
  // checkCertExpiration observe the outcome. Build failures return an already-failed future;
  // failures after sending reschedule this method after deviceUuidDelay, repeating until a reply
  // succeeds.
  protected CompletableFuture<IMessageResponse> makeRollingCsr() {
    KeyPairGenerator keyPairGen = new RsaKeyPairGeneratorSupplier().get();
    KeyPair keyPair = keyPairGen.generateKeyPair();
    String alias = getRollingKeyStorePrefix() + getSystemId();
    FederatedIdentityCsrRequest request;
    try {
      NX509CertificateEntry cert = makeX509Certificate(keyPair, alias, 3);
      request = new FederatedIdentityCsrRequest.Builder(getRegistrationHost(), CertUtils.generateCSR(cert))
        .certAlias(getCertAlias())
        .isRolling(true)
        .build();
    } catch (Exception ex) {
      setFaultCause(lex.get("fdi.makeCsrError"));
      log.log(Level.SEVERE, "unable to generate certificate", log.isLoggable(Level.FINE) ? ex : null);
      setAuthenticationState(BSystemAuthenticationState.authenticationFailed);
      registering = false;
      CompletableFuture<IMessageResponse> errFuture = new CompletableFuture<>();
      errFuture.completeExceptionally(ex);
      return errFuture;
    }
    IMessage msg = request.toMessage(true);
    if (msg == null) {
      setFaultCause(lex.get("fdi.sendCsrError"));
      log.severe("unable to generate rolling CSR message");
      setAuthenticationState(BSystemAuthenticationState.authenticationFailed);
      registering = false;
      CompletableFuture<IMessageResponse> errFuture = new CompletableFuture<>();
      errFuture.completeExceptionally(new IOException("Unable to generate rolling CSR message"));
      return errFuture;
    }
    CompletableFuture<IMessageResponse> reqFuture = messagingChannel.sendAsync("HTTP", msg);
    reqFuture.whenComplete((resp, err) -> {
      if (err != null) {
        // Error during registration
        log.log(Level.SEVERE, "Error in Federated Identity rolling CSR", log.isLoggable(Level.FINE) ? err : null);
        setFaultCause(getInitError(err));
        setAuthenticationState(BSystemAuthenticationState.authenticationFailed);
        // The rescheduled call's own returned future is not observed by anyone.
        executor.schedule(this::makeRollingCsr, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS);
      } else {
        try {
          FederatedIdentityCsrResponse response = new FederatedIdentityCsrResponse((HttpResponseMessage) resp);
          if (response.isSuccessful()) {
            log.config(response.getMessage());
            // store the signed rolling certificate
            IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
            // Storing under the rolling alias makes getCertAlias prefer this certificate while it
            // is unexpired.
            userKeyStore.setKeyEntry(alias, keyPair.getPrivate(), EMPTY_CHARS, response.getCertificates());
            userKeyStore.save();
            setAuthenticationState(BSystemAuthenticationState.authenticated);
            registering = false;
            // takeStartProvisioning returns true to only one caller, so a single provisioning loop
            // starts whether this success or checkCertExpiration comes first.
            if (takeStartProvisioning()) {               // start device provisioning
              deviceProvisioning();
            }
          } else {
            log.info(() -> "Rolling CSR response: " + response.getMessage());
            if (response.getCertificates() == null || response.getCertificates().length < 1) {
              log.info("Rolling CSR response did not contain any certificates");
            }
            executor.schedule(this::makeRollingCsr, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS);
          }
        } catch (Exception ex) {
          setFaultCause(lex.get("fdi.CsrResponseError"));
          log.log(Level.INFO, "Error processing rolling certificate signing request response",
            log.isLoggable(Level.FINE) ? ex : null);
          setAuthenticationState(BSystemAuthenticationState.authenticationFailed);
          executor.schedule(this::makeRollingCsr, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS);
        }
      }
    });
    return reqFuture;
  }

  // Renews the bootstrap certificate (120 months, isRolling false) and overwrites the existing
  // bootstrap entry under the same alias. Unlike the rolling path, it neither retries nor changes
  // authentication state. An unsuccessful reply is left for the caller, which turns it into an
  // error through csrReplyError.
  protected CompletableFuture<IMessageResponse> makeBootstrapRenewalCsr() {
    KeyPairGenerator keyPairGen = new RsaKeyPairGeneratorSupplier().get();
    KeyPair keyPair = keyPairGen.generateKeyPair();
    String alias = getBootstrapKeyStorePrefix() + getSystemId();
    FederatedIdentityCsrRequest request;
    try {
      NX509CertificateEntry cert = makeX509Certificate(keyPair, alias, 120);
      request = new FederatedIdentityCsrRequest.Builder(getRegistrationHost(), CertUtils.generateCSR(cert))
        .certAlias(getCertAlias())
        .isRolling(false)
        .build();
    } catch (Exception ex) {
      setFaultCause(lex.get("fdi.makeCsrError"));
      log.log(Level.SEVERE, "unable to generate certificate", log.isLoggable(Level.FINE) ? ex : null);
      CompletableFuture<IMessageResponse> errFuture = new CompletableFuture<>();
      errFuture.completeExceptionally(ex);
      return errFuture;
    }
    IMessage msg = request.toMessage(true);
    if (msg == null) {
      setFaultCause(lex.get("fdi.sendCsrError"));
      log.severe("unable to generate bootstrap CSR renewal message");
      CompletableFuture<IMessageResponse> errFuture = new CompletableFuture<>();
      errFuture.completeExceptionally(new IOException("Unable to generate bootstrap CSR renewal message"));
      return errFuture;
    }
    CompletableFuture<IMessageResponse> reqFuture = messagingChannel.sendAsync("HTTP", msg);
    reqFuture.whenComplete((resp, err) -> {
      if (err != null) {
        // Error during renewal
        log.log(Level.SEVERE, "Error in Federated Identity bootstrap CSR renewal", log.isLoggable(Level.FINE) ? err : null);
        setFaultCause(getInitError(err));
      } else {
        try {
          FederatedIdentityCsrResponse response = new FederatedIdentityCsrResponse((HttpResponseMessage) resp);
          if (response.isSuccessful()) {
            log.config(response.getMessage());
            // store the renewed bootstrap certificate
            IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
            userKeyStore.setKeyEntry(alias, keyPair.getPrivate(), EMPTY_CHARS, response.getCertificates());
            userKeyStore.save();
          }
        } catch (Exception ex) {
          setFaultCause(lex.get("fdi.CsrResponseError"));
          log.log(Level.SEVERE, "Error processing rolling certificate signing request response",
            log.isLoggable(Level.FINE) ? ex : null);
        }
      }
    });
    return reqFuture;
  }

  // Polls for provisioning data and sends the stored configuration identifier. A 304 status only
  // logs that nothing changed. The wait starts at 900 seconds (15 minutes): a numeric retry-after
  // header replaces it on status errors, and the response's own retry value replaces it on
  // success.
  protected void deviceProvisioning() {
    FederatedIdentityDeviceProvisioningInfoRequest request = new FederatedIdentityDeviceProvisioningInfoRequest(
      getRegistrationHost(), getProvisioning().getConfigurationIdentifier(), getCertAlias());
    CompletableFuture<IMessageResponse> reqFuture = messagingChannel.sendAsync("HTTP", request.toMessage(true));
    reqFuture.whenComplete((resp, err) -> {
      int retry = 900;  // seconds
      if (err != null) {
        if (err instanceof HttpStatusException) {
          HttpStatusException httpErr = (HttpStatusException)err;
          if (httpErr.getStatusCode() == 304) {
            log.config("device provisioning information unchanged");
          }
          List<String> headers = (List<String>) httpErr.getHeaders().get("retry-after");
          if (headers != null && !headers.isEmpty()) {
            try {
              retry = Integer.parseInt(headers.get(0));
            } catch (NumberFormatException e) {
              log.log(Level.WARNING, "Invalid device provisioning retry interval",
                log.isLoggable(Level.FINE) ? e : null);
            }
          }
        } else {
          // response to call failed
          log.log(Level.SEVERE, "Error receiving device provisioning info response", log.isLoggable(Level.FINE) ? err : null);
          setFaultCause(getInitError(err));
        }
      } else {
        try {
          FederatedIdentityDeviceProvisioningInfoResponse response = new FederatedIdentityDeviceProvisioningInfoResponse((HttpResponseMessage)resp);
          log.config("received updated device provisioning information");
          // The configuration is applied before the new identifier is stored, so a failing
          // configureCCS leaves the old identifier in place for the next poll.
          getProvisioning().configureCCS(response.getConfig());
          getProvisioning().setConfigurationIdentifier(response.getETag());
          retry = response.getRetry();
        } catch (Exception ex) {
          log.log(Level.SEVERE, "Error processing device provisioning info response", log.isLoggable(Level.FINE) ? ex : null);
        }
      }
      // Reschedules itself after each handled outcome, so provisioning keeps polling until the
      // executor is shut down.
      executor.schedule(this::deviceProvisioning, retry, TimeUnit.SECONDS);
      getConnectionService().ifPresent(ccs -> {
        // On every poll cycle, an authenticator named "RpkAuthenticator" that is still
        // unregistered triggers another IoTHub registration attempt.
        BRpkAuthenticator rpkAuthenticator = (BRpkAuthenticator)ccs.getAuthenticator("RpkAuthenticator");
        if (rpkAuthenticator != null && !rpkAuthenticator.isRegistered()) {
          iotHubRegistration();
        }
      });
    });
  }

  // Sends a registration request that combines the RPK authenticator with this authenticator's
  // certificate alias. It returns early without a connection service, without an RPK
  // authenticator, or when the RPK authenticator is in fault. Success clears the fault and
  // schedules a status poll; an unsuccessful reply is logged, with details only at FINE.
  protected void iotHubRegistration() {
    BCloudConnectionService ccs = (BCloudConnectionService)getConnectionService().orElse(null);
    if (ccs == null) {
      log.warning("Cloud connection service not found unable to register with IoTHub");
      return;
    }
    BRpkAuthenticator rpkAuthenticator = (BRpkAuthenticator)ccs.getAuthenticator("RpkAuthenticator");
    if (rpkAuthenticator == null) {
      log.severe("RPK Authenticator not found unable to register with IoTHub");
      return;
    }
    if (rpkAuthenticator.isFault()) {
      log.severe("RPK Authenticator is in fault unable to register with IoTHub");
      return;
    }
    ForgeRegistrationRequest request = new ForgeRegistrationRequest(getRegistrationHost(),
      rpkAuthenticator, getCertAlias());
    CompletableFuture<IMessageResponse> reqFuture = messagingChannel.sendAsync("HTTP", request.toMessage(true));
    reqFuture.whenComplete((resp, err) -> {
      if (err != null) {
        log.log(Level.SEVERE, "Error registering device with IoTHub", log.isLoggable(Level.FINE) ? err : null);
        setFaultCause(getInitError(err));
      } else  {
        ForgeRegistrationResponse response = new ForgeRegistrationResponse((HttpResponseMessage)resp);
        if (response.isSuccessful()) {
          log.config(() -> "IoT Hub registration response: " + response.getMessage());
          setFaultCause("");
          executor.schedule(this::iotHubRegistrationStatus, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS);
        } else {
          log.severe(() -> "IoTHub registration unsuccessful" + (log.isLoggable(Level.FINE) ?
                ": " + response.getMessage() : ""));
        }
      }
    });
  }

  // Polls registration status for the RPK authenticator's system id. The message "success" enables
  // that authenticator, "pending" polls again after deviceUuidDelay, and any other message ends
  // polling.
  protected void iotHubRegistrationStatus() {
    BCloudConnectionService ccs = (BCloudConnectionService)getConnectionService().orElse(null);
    if (ccs == null) {
      log.info("Cloud connection service not found; unable to register with IoTHub");
      return;
    }
    BRpkAuthenticator rpkAuthenticator = (BRpkAuthenticator)ccs.getAuthenticator("RpkAuthenticator");
    if (rpkAuthenticator == null) {
      log.info("RPK Authenticator not found unable to register with IoTHub");
      return;
    }
    ForgeRegistrationStatusRequest request = new ForgeRegistrationStatusRequest(getRegistrationHost(),
            rpkAuthenticator.getSystemId(), getCertAlias());
    CompletableFuture<IMessageResponse> reqFuture = messagingChannel.sendAsync("HTTP", request.toMessage(true));
    reqFuture.whenComplete((resp, err) -> {
      if (err != null) {
        log.log(Level.SEVERE, "Error getting device registration status for IoTHub",
                log.isLoggable(Level.FINE) ? err : null);
        setFaultCause(getInitError(err));
      } else  {
        ForgeRegistrationResponse response = new ForgeRegistrationResponse((HttpResponseMessage)resp);
        if (response.isSuccessful() && "success".equals(response.getMessage())) {
          log.config(() -> "IoTHub registration status reports " + response.getMessage());
          setFaultCause("");
          rpkAuthenticator.setEnabled(true);
        } else {
          log.config(() -> "IoTHub registration status reports " + response.getMessage());
          if ("pending".equals(response.getMessage())) {
            log.config("Registration still pending");
            executor.schedule(this::iotHubRegistrationStatus, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS);
          } else {
            log.severe("Registration neither pending, nor successful, stopped registration.");
          }
        }
      }
    });
  }

  // Builds a self-signed client certificate whose subject and issuer are both "CN=<systemId>",
  // valid from now until now plus the given months. Calendar clamps the day of month, so 3 months
  // from 31 January ends on 30 April.
  @NotNull
  protected NX509CertificateEntry makeX509Certificate(KeyPair keyPair, String alias, int months)
    throws Exception
  {
    String dn = String.format("CN=%s", getSystemId());
    Calendar cal = Calendar.getInstance();
    Date notBefore = cal.getTime();
    cal.add(Calendar.MONTH, months);
    Date notAfter = cal.getTime();
    NCertificateParameters parameters = new NCertificateParameters(alias, dn, dn, notBefore,
      notAfter, 0, KeyPurpose.CLIENT_CERT, null, null, null);
    NX509CertificateEntry cert = CertUtils.generateSelfSignedCert(keyPair, parameters);
    return cert;
  }

  // Returns the same general lexicon message whatever the throwable, including null; being
  // protected, it can be overridden.
  protected String getInitError(Throwable err)
  {
    return lex.get("fdi.generalError");
  }

  // The rolling alias is chosen only while its certificate's notAfter is still in the future. The
  // bootstrap alias is returned whenever an entry exists, even an expired one. Key store errors
  // are logged and give null.
  protected String getCertAlias()
  {
    try {
      // check for rolling cert
      IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
      String alias = getRollingKeyStorePrefix() + getSystemId();
      X509Certificate cert = userKeyStore.getCertificate(alias);
      if (cert != null && cert.getNotAfter().after(Date.from(Instant.now()))) {
        // found non-expired rolling cert
        return alias;
      } else {
        // try to find bootstrap cert
        alias = getBootstrapKeyStorePrefix() + getSystemId();
        cert = userKeyStore.getCertificate(alias);
        if (cert == null) {
          return null;
        }
        return alias;
      }
    } catch (Exception ex) {
      log.log(Level.WARNING, "error getting FDI cert", log.isLoggable(Level.FINE) ? ex : null);
    }
    return null;
  }

  // Both prefixes are protected methods, so a subclass can keep its certificates under separate
  // key store aliases.
  protected String getBootstrapKeyStorePrefix() {
    return "FedIdBootstrap_";
  }

  protected String getRollingKeyStorePrefix() {
    return "FedId_";
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  /**
   * Looks up the messaging channel of the cloud connection service
   * used to send the HTTP requests.
   */
  private void registerTransport()
  {
    // The channel registered under "Messaging" is cached. Without a connection service the field
    // keeps its previous value, which is null on a first start.
    getConnectionService().ifPresent(ccs -> {
      messagingChannel = (BMessagingChannel)ccs.getChannel("Messaging");
    });
    if (messagingChannel == null) {
      log.warning("Could not find messaging channel for use by the Federated Identity Authenticator; will not be able to authenticate!");
    }
  }

  // Runs on start and then every CERT_EXPIRATION_CHECK_DAYS. Renewal results feed
  // processCertRenewalResult, which raises or clears the expiration alarm.
  protected void checkCertExpiration() {
    try {
      IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
      String alias;
      X509Certificate bootCert;

      // The logic of this is convoluted because if only the bootstrap certificate is installed,
      // we can't do anything until it's 30 days before it's about to expire.
      // But once we have the first rolling CSR installed,
      // we can start immediately trying to roll forward,
      // so we want to go off and try to create another rolling CSR.

      // Check the rolling key store first
      alias = getRollingKeyStorePrefix() + getSystemId();
      X509Certificate cert = userKeyStore.getCertificate(alias);
      if (cert != null) {
        // we have a rolling certificate
        BAbsTime expiration = BAbsTime.make(cert.getNotAfter().getTime());
        // A rolling certificate expiring before this time next month is renewed now; with a
        // 3-month lifetime that starts roughly two months after it was issued.
        if (expiration.isBefore(BAbsTime.now().nextMonth())) {
          // this cert is going to expire, do a roll operation
          makeRollingCsr().whenComplete((resp,err) ->
            processCertRenewalResult(err != null ? err : csrReplyError(resp), expiration,
              "fdi.cert.expiration.rolling"));
        } else if (takeStartProvisioning()) {
          // start device provisioning
          deviceProvisioning();
          // This branch starts provisioning when a valid rolling certificate already exists, as
          // after a restart, where makeRollingCsr would not run.
          setAuthenticationState(BSystemAuthenticationState.authenticated);
        }
      }

      // Now check on the bootstrap certificate.
      alias = getBootstrapKeyStorePrefix() + getSystemId();
      bootCert = userKeyStore.getCertificate(alias);
      // A bootstrap certificate without a rolling one starts a rolling CSR unless the registration
      // chain is already running one.
      if (bootCert != null) {
        // we have a bootstrap key that potentially needs renewing
        if (cert == null && !registering) {
          // There is no rolling key and no registration in progress, so request one
          makeRollingCsr();
        }
        BAbsTime expiration = BAbsTime.make(bootCert.getNotAfter().getTime());
        if (expiration.isBefore(BAbsTime.now().nextMonth())) {
          // the bootstrap certificate is going to expire, do a renewal
          makeBootstrapRenewalCsr().whenComplete((resp,err) ->
            processCertRenewalResult(err != null ? err : csrReplyError(resp), expiration,
              "fdi.cert.expiration.bootstrap"));
        }
      }
    } catch (Exception ex) {
      log.log(Level.SEVERE, "error checking certificate expiration",
        log.isLoggable(Level.FINE) ? ex : null);
      // The finally block still runs after this return, so a failed check is retried on the next
      // weekly schedule.
      return;
    } finally {
      // make sure we run periodically
      executor.schedule(this::checkCertExpiration, CERT_EXPIRATION_CHECK_DAYS, TimeUnit.DAYS);
    }
  }

  // A null error means success: if the status shows an alarm, the ALARM bit is cleared and a
  // return-to-normal is sent. On failure, an alarm is raised only when the certificate expires
  // before the next check: expiry in 5 days raises one, while expiry in 20 days waits for the next
  // weekly attempt.
  private void processCertRenewalResult(Throwable err, BAbsTime expiration, String reasonKey) {
    if (err == null) {
      // we good, clear off any alarms
      if (getStatus().isAlarm()) {
        setStatus(BStatus.make(getStatus(), BStatus.ALARM, false));
        try {
          alarmSupport.toNormal(null);
        } catch (Exception ex) {
          log.log(Level.WARNING, "Cannot clear off normal alarm for certificate expiration:"
            + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
        }
      }
      return;
    }
    if (expiration.isBefore(BAbsTime.now().add(BRelTime.makeDays(CERT_EXPIRATION_CHECK_DAYS)))) {
      // the certificate expires before the next check, so raise an alarm now
      raiseCertAlarm(reasonKey, expiration);
    }
  }

  // Turns a reply into null or an exception, so one handler covers both transport errors and
  // unsuccessful replies; a reply that cannot be parsed returns the parse exception itself.
  private static Throwable csrReplyError(IMessageResponse resp) {
    try {
      if (new FederatedIdentityCsrResponse((HttpResponseMessage) resp).isSuccessful()) {
        return null;
      }
      return new IOException("Unsuccessful CSR reply");
    } catch (Exception ex) {
      return ex;
    }
  }

  // Reads and clears the flag under syncObj. Since nothing here sets it back to true, only the
  // first caller gets true.
  private boolean takeStartProvisioning() {
    synchronized (syncObj) {
      boolean start = startProvisioning;
      startProvisioning = false;
      return start;
    }
  }

  // Skips when the status already shows an alarm, so repeated failed checks do not create
  // duplicate alarms. The reason text and the encoded expiration time are appended to the message
  // text. The ALARM and UNACKED_ALARM bits are set alongside the existing bits even if creating
  // the alarm threw.
  private void raiseCertAlarm(String reasonKey, BAbsTime expiration) {
    if (!getStatus().isAlarm()) {
      // raise off normal
      BFacets alarmData = getAlarmSourceInfo().makeAlarmData(BSourceState.offnormal);
      String msgText = alarmData.gets("msgText", "");
      alarmData = BFacets.make(alarmData, "msgText",
        BString.make(msgText + " \n" + lex.get(reasonKey) + ' ' + expiration.encodeToString()));
      try {
        alarmSupport.newOffnormalAlarm(alarmData);
      } catch (Exception ex) {
        log.log(Level.SEVERE, "Cannot generate off normal alarm for certificate expiration:"
          + ex.getLocalizedMessage(), log.isLoggable(Level.FINE) ? ex : null);
      }
      int newStatus = getStatus().getBits();
      newStatus |= (BStatus.ALARM | BStatus.UNACKED_ALARM);
      setStatus(BStatus.make(newStatus));
    }
  }

  // The source name takes the parent's display name, and both transition texts are resolved from
  // lexicon keys when the alarm is formatted.
  private static BAlarmSourceInfo initAlarmSourceInfo() {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    asi.setSourceName(BFormat.make("CloudLink %parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(cloudLinkForge:fdi.cert.failure)%"));
    asi.setToNormalText(BFormat.make("%lexicon(cloudLinkForge:fdi.cert.success)%"));
    return asi;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public final static Property registrationState = newProperty(257,
    BSystemRegistrationState.DEFAULT, null);

  // Updated through the CSR chain: pending while the bootstrap CSR runs, failed on any CSR error,
  // authenticated once a rolling certificate is stored.
  public final static Property authenticationState = newProperty(259,
    BSystemAuthenticationState.DEFAULT, null);

  // Overrides the authenticatorId default inherited from the base authenticator.
  public final static Property authenticatorId = newProperty(1, BString.make("FederatedIdentity"),  null);

  public final static Property userCode = newProperty(3,
    "", null);

  public final static Property deviceCode = newProperty(7,
    "", null);

  public final static Property userRegistrationUrl = newProperty(3, BOrd.NULL, null);

  public final static Property codeExpiration = newProperty(3, BAbsTime.DEFAULT, null);

  public final static Property registrationHost = newProperty(5,
          BString.DEFAULT, null);

  // 10000 milliseconds, i.e. the 10-second default wait used by the polls and retries.
  public final static Property deviceUuidDelay = newProperty(5,
          BRelTime.make(10000), null);

  public final static Property hostId = newProperty(5,
          BString.DEFAULT, null);

  public final static Property provisioning = newProperty(5,
    BCloudLinkProvisioning.DEFAULT, null);

  // Built by initAlarmSourceInfo, so every instance starts with the certificate failure and
  // success texts.
  public final static Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public final static Action startRegistration = newAction(257, null);

  // The default parameter is an empty alarm record, used when the action is invoked without one.
  public final static Action ackAlarm = newAction(4, new BAlarmRecord(), null);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  // the channel that we are sending messages over
  private BMessagingChannel messagingChannel;
  // Null until serviceStarted passes its connection-service guard; every retry, poll and
  // expiration check runs on it.
  private ScheduledExecutorService executor;
  // Starts true and is cleared by the first takeStartProvisioning call.
  private boolean startProvisioning = true;
  private boolean registering;     // true while the bootstrap registration is in progress
  // Guards the compare-and-set of the system id in checkRegistered and the read-and-clear of
  // startProvisioning.
  private final Object syncObj = new Object();
  // Created in serviceStarted; the ack, off-normal and return-to-normal calls all go through it.
  private AlarmSupport alarmSupport;
  // check every seven days
  private static final int CERT_EXPIRATION_CHECK_DAYS = 7;
  // Trust store alias for the issuer from the bootstrap chain; each bootstrap CSR overwrites it.
  private static final String FDI_CA_ALIAS = "NCSFederatedIdentityCA";
  // Empty password used for every private key entry this class writes.
  private static final char[] EMPTY_CHARS = new char[0];
  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
  // Resolves the fdi.* fault and alarm message keys used throughout the class.
  private static final Lexicon lex = Lexicon.make(BFederatedIdentityAuthenticator.class);
}
