package com.tridium.cloudLink.transport;

import com.hivemq.client.mqtt.MqttClientBuilderBase;
import com.hivemq.client.mqtt.MqttClientTransportConfigBuilder;
import com.hivemq.client.mqtt.MqttProxyConfigBuilder;
import com.hivemq.client.mqtt.MqttProxyProtocol;
import com.hivemq.client.mqtt.MqttWebSocketConfig;
import com.hivemq.client.mqtt.MqttWebSocketConfigBuilder;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.KeyRing;
import com.tridium.nre.security.SecurityInitializer;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "automaticReconnect", type = "boolean", defaultValue = "false",
      facets = {
        @Facet(name = "BFacets.TRUE_TEXT", value = "\"%lexicon(cloudLink:transport.mqtt.clientReconnect)%\""),
        @Facet(name = "BFacets.FALSE_TEXT", value = "\"%lexicon(cloudLink:transport.mqtt.serviceReconnect)%\"")
      }),
    @NiagaraProperty(
      name = "keepAliveInterval", type = "baja:RelTime", defaultValue = "BRelTime.makeSeconds(15)",
      facets = {@Facet(name = "BFacets.MIN", value = "BRelTime.make(0)"),
                @Facet(name = "BFacets.MAX", value = "BRelTime.makeSeconds(65535)")
      }),
    @NiagaraProperty(name = "enableLwt", type = "boolean", defaultValue = "false"),
    @NiagaraProperty(name = "topicForLwt", type = "String", defaultValue = ""),
    @NiagaraProperty(name = "qosForLwt", type = "BMqttQualityOfService", defaultValue = "BMqttQualityOfService.AtMostOnce"),
    @NiagaraProperty(name = "messageForLwt", type = "String", facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE"), defaultValue = ""),
    @NiagaraProperty(name = "retainedForLwt", type = "boolean", defaultValue = "true"),
  }
)
public abstract class BAbstractMqttTransport
  extends BAbstractConnectedTransport
{

  // -------------------------------------------------------------------------
  // Properties
  // -------------------------------------------------------------------------

  //region automaticReconnect

  /**
   * Slot for the {@code automaticReconnect} property.
   * Whether the MQTT client reconnects automatically if its connection drops. If false, the cloud
   * connection service attempts to reconnect instead.
   * @see #getAutomaticReconnect
   * @see #setAutomaticReconnect
   */
  public static final Property automaticReconnect = newProperty(0, false,
    BFacets.make(
      BFacets.make(BFacets.TRUE_TEXT, "%lexicon(cloudLink:transport.mqtt.clientReconnect)%"),
      BFacets.make(BFacets.FALSE_TEXT, "%lexicon(cloudLink:transport.mqtt.serviceReconnect)%")));

  /**
   * Get the {@code automaticReconnect} property.
   * Automatically reconnect parameter.
   * @see #automaticReconnect
   */
  public boolean getAutomaticReconnect() { return getBoolean(automaticReconnect); }

  /**
   * Set the {@code automaticReconnect} property.
   * Automatically reconnect parameter.
   * @see #automaticReconnect
   */
  public void setAutomaticReconnect(boolean v)
  {
    setBoolean(automaticReconnect, v, null);
  }
  //endregion

  //region keepAliveInterval

  /**
   * Slot for the {@code keepAliveInterval} property.
   * The keep alive interval sent by client.
   * @see #getKeepAliveInterval
   * @see #setKeepAliveInterval
   */
  public static final Property keepAliveInterval = newProperty(0, BRelTime.makeSeconds(15),
    BFacets.make(
      BFacets.make(BFacets.MIN, BRelTime.make(0)),
      BFacets.make(BFacets.MAX, BRelTime.makeSeconds(65535))));

  /**
   * Get the {@code keepAliveInterval} property.
   * The keep alive interval sent by client.
   * @see #keepAliveInterval
   */
  public BRelTime getKeepAliveInterval() { return (BRelTime) get(keepAliveInterval); }

  /**
   * Set the {@code keepAliveInterval} property.
   * The keep alive interval sent by client.
   * @see #keepAliveInterval
   */
  public void setKeepAliveInterval(BRelTime v)
  {
    set(keepAliveInterval, v, null);
  }
  //endregion

  //region enableLwt

  /**
   * Slot for the {@code enableLwt} property.
   * Enables or disables the LWT message publishing when the MQTT client disconnect unexpectedly.
   * @see #getEnableLwt
   * @see #setEnableLwt
   */
  public static final Property enableLwt = newProperty(0, false, null);

  /**
   * Get the {@code enableLwt} property.
   * Enables or disables the LWT message publishing when the MQTT client disconnect unexpectedly.
   * @see #enableLwt
   */
  public boolean getEnableLwt() { return getBoolean(enableLwt); }

  /**
   * Set the {@code enableLwt} property.
   * Enables or disables the LWT message publishing when the MQTT client disconnect unexpectedly.
   * @see #enableLwt
   */
  public void setEnableLwt(boolean v) { setBoolean(enableLwt, v, null); }

  //endregion

  //region topicForLwt

  /**
   * Slot for the {@code topicForLwt} property.
   * The topic which the LWT message will be published to.
   * @see #getTopicForLwt
   * @see #setTopicForLwt
   */
  public static final Property topicForLwt = newProperty(0, "", null);

  /**
   * Get the {@code topicForLwt} property.
   * The topic which the LWT message will be published to.
   * @see #topicForLwt
   */
  public String getTopicForLwt() { return getString(topicForLwt); }

  /**
   * Set the {@code topicForLwt} property.
   * The topic which the LWT message will be published to.
   * @see #topicForLwt
   */
  public void setTopicForLwt(String v) { setString(topicForLwt, v, null); }

  //endregion

  //region qosForLwt

  /**
   * Slot for the {@code qosForLwt} property.
   * The Qos of the LWT message topic
   * @see #getQosForLwt
   * @see #setQosForLwt
   */
  public static final Property qosForLwt = newProperty(0, BMqttQualityOfService.AtMostOnce, null);

  /**
   * Get the {@code qosForLwt} property.
   * The Qos of the LWT message topic
   * @see #qosForLwt
   */
  public BMqttQualityOfService getQosForLwt() { return (BMqttQualityOfService) get(qosForLwt); }

  /**
   * Set the {@code qosForLwt} property.
   * The Qos of the LWT message topic
   * @see #qosForLwt
   */
  public void setQosForLwt(BMqttQualityOfService v) { set(qosForLwt, v, null); }

  //endregion

  //region messageForLwt

  /**
   * Slot for the {@code messageForLwt} property.
   * The Last Will and Testament message.
   * @see #getMessageForLwt
   * @see #setMessageForLwt
   */
  public static final Property messageForLwt = newProperty(0, "",
      BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE));

  /**
   * Get the {@code messageForLwt} property.
   * The Last Will and Testament message.
   * @see #messageForLwt
   */
  public String getMessageForLwt() { return getString(messageForLwt); }

  /**
   * Set the {@code messageForLwt} property.
   * The Last Will and Testament message.
   * @see #messageForLwt
   */
  public void setMessageForLwt(String v) { setString(messageForLwt, v, null); }

  //endregion

  //region retainedForLwt

  /**
   * Slot for the {@code retainedForLwt} property.
   * The LWT message should be retained by the broker.
   * @see #getRetainedForLwt
   * @see #setRetainedForLwt
   */
  public static final Property retainedForLwt = newProperty(0, true, null);

  /**
   * Get the {@code retainedForLwt} property.
   * The LWT message should be retained by the broker.
   * @see #retainedForLwt
   */
  public boolean getRetainedForLwt() { return getBoolean(retainedForLwt); }

  /**
   * Set the {@code retainedForLwt} property.
   * The LWT message should be retained by the broker.
   * @see #retainedForLwt
   */
  public void setRetainedForLwt(boolean v) { setBoolean(retainedForLwt, v, null); }

  //endregion

  // -------------------------------------------------------------------------
  // Construct
  // -------------------------------------------------------------------------

  //region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAbstractMqttTransport.class);

  //endregion

  // -------------------------------------------------------------------------
  // BAbstractConnectedTransport
  // -------------------------------------------------------------------------

  @Override
  protected void fwChanged(Property prop)
  {
    super.fwChanged(prop);

    // This repeats the base-class guard, so a reconnect is never triggered while stopped or with
    // no usable connection service.
    if (!isRunning() || getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(true)) { return; }
    if (prop.equals(automaticReconnect))
    {
      // Any change to automaticReconnect disconnects and connects again immediately, so the new
      // setting applies to a fresh connection.
      doReconnect();
    }
  }

  // Valid means hostName parses as a URI and clientId is present and non-empty.
  static protected boolean validateConnectionInfo(Map<String, String> connectionInfo)
  {
    // A missing hostName makes URI.create throw, which is caught below and yields false.
    String settingHost = connectionInfo.get("hostName");
    try
    {
      // the host only has to parse as a uri
      URI.create(settingHost);
    }
    catch(Exception ignore)
    {
      return false;
    }

    //finally check the client id
    return connectionInfo.get("clientId") != null && !connectionInfo.get("clientId").isEmpty();
  }

  /**
   * Handles parsing the Host string into the builder object
   * @param builder  - the builder to apply the host to
   * @param connectionString - the host string
   * @param alias - the certificate alias if using one
   * @return - host modified builder
   * @throws URISyntaxException - if the uri is invalid
   */
  protected MqttClientBuilderBase<?> parseHostString(MqttClientBuilderBase<?> builder, String connectionString, String alias) throws URISyntaxException
  {
    // A string with no scheme leaves scheme null. It is treated as an unrecognized scheme, so
    // URISyntaxException is thrown.
    URI connection = new URI(connectionString);
    String scheme = connection.getScheme();
    switch (scheme == null ? "" : scheme)
    {
      // Plain TCP needs no extra configuration beyond host and port.
      case "tcp":
        break;
      case "ssl":
        builder = makeSslConfig(builder, alias);
        break;
      case "ws":
        builder = builder.webSocketConfig(getWebSockConf(connection));
        builder = getProxyConfig(builder, connection);
        break;
      // wss gets both the SSL configuration and the websocket settings. Only the websocket schemes
      // look up a system proxy.
      case "wss":
        builder = makeSslConfig(builder, alias)
          .webSocketConfig(getWebSockConf(connection));
        builder = getProxyConfig(builder, connection);
        break;
      default:
        log.warning("unrecognized uri scheme " + scheme);
        throw new URISyntaxException(connectionString, "Unsupported URI scheme specified for MQTT transport");
    }
    // The host is applied after the scheme-specific configuration, for every accepted scheme.
    builder = builder.serverHost(connection.getHost());

    int port = connection.getPort();
    // getPort() is -1 when the URI gives no port, and then the builder's default port is kept.
    if (port > -1)
    {
      builder = builder.serverPort(port);
    }
    return builder;
  }

  private MqttClientBuilderBase<?> makeSslConfig(MqttClientBuilderBase<?> builder, String alias)
  {
    try
    {
      // The trust store and key store reads run in a privileged block under this code's own
      // permissions. Checked exceptions come back wrapped in PrivilegedActionException.
      return  AccessController.doPrivileged(
        (PrivilegedExceptionAction<MqttClientBuilderBase<?>>) () ->
        {
          // attempt to load the cert info
          Set<TrustAnchor> trustAnchors = new HashSet<>();
          ISecurityInfoProvider securityInfoProvider = SecurityInitializer.getInstance().getSecurityInfoProvider();
          CoreCryptoManager coreCryptoManager = CoreCryptoManager.get(securityInfoProvider);
          ICoreTrustStore userTrustStore = coreCryptoManager.getUserTrustStore();
          ICoreTrustStore systemTrustStore = coreCryptoManager.getSystemTrustStore();

          // grab the entries in the system trust store and add them to the trust anchors
          Enumeration<NX509CertificateEntry> certificateEntries = systemTrustStore.getCertificates();
          // Certificates from both the system and user trust stores become trust anchors. Only the
          // first certificate of each entry is used.
          while (certificateEntries.hasMoreElements())
          {
            NX509CertificateEntry certificateEntry = certificateEntries.nextElement();
            trustAnchors.add(new TrustAnchor(certificateEntry.getCertificate(0).getCertificate(), null));
          }

          // grab the entries in the user trust store and add them to the trust anchors
          certificateEntries = userTrustStore.getCertificates();
          while (certificateEntries.hasMoreElements())
          {
            NX509CertificateEntry certificateEntry = certificateEntries.nextElement();
            trustAnchors.add(new TrustAnchor(certificateEntry.getCertificate(0).getCertificate(), null));
          }

          TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
          // PKIXBuilderParameters throws InvalidAlgorithmParameterException for an empty anchor
          // set. That failure ends in the catch below.
          PKIXBuilderParameters pkixParameters = new PKIXBuilderParameters(trustAnchors, null);
          pkixParameters.setRevocationEnabled(false); // no revocation checking
          factory.init(new CertPathTrustManagerParameters(pkixParameters));

          KeyManagerFactory keyManagerFactory = null;
          // A client key is offered only when a non-empty alias is given. Without one, the key
          // manager factory stays null.
          if (alias != null && !alias.isEmpty())
          {
            KeyStore keyStore = coreCryptoManager.getKeyStore().getKeyStore();
            KeyRing ring = securityInfoProvider.getKeyRing();
            // The key store password comes from the key ring entry, rendered as hex characters.
            // The same characters also protect the temporary store below.
            char[] passChars = SecurityUtil.toHexChars(ring.getKey("com.tridium.crypto.io.CoreKeyStore"));
            KeyStore.ProtectionParameter ksParam = new KeyStore.PasswordProtection(passChars);
            KeyStore.Entry ksEntry = keyStore.getEntry(alias, ksParam);
            if (ksEntry != null)
            {
              // This temporary store holds only the aliased entry, so the key manager can present
              // no other key.
              KeyStore tempKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
              // A KeyStore must be loaded before use. Loading with null creates it empty.
              tempKeyStore.load(null, null);
              tempKeyStore.setEntry(alias, ksEntry, ksParam);
              keyManagerFactory = KeyManagerFactory.getInstance("PKIX");
              keyManagerFactory.init(tempKeyStore, passChars);
            }
            else
            {
              log.config(() -> "cert alias [" + alias + "] not found");
            }
          }

          return builder
            .sslConfig()
            .protocols(Collections.singleton(getSslProtocol().getDisplayTag(null)))
            .cipherSuites(Arrays.asList(CryptoSupport.getRecommendedCipherSuites()))
            .trustManagerFactory(factory)
            .keyManagerFactory(keyManagerFactory)
            .applySslConfig();
        });
    }
    catch (PrivilegedActionException ex)
    {
      // On failure this logs at INFO and throws, so no connection is made without this SSL
      // configuration.
      log.log(Level.INFO, "MQTT transport Unable to build SSL configuration", log.isLoggable(Level.FINE) ? ex.getCause() : null);
      throw new IllegalStateException("MQTT transport Unable to build SSL configuration", ex.getCause());
    }
  }

  private static MqttWebSocketConfig getWebSockConf(URI connection)
  {
    MqttWebSocketConfigBuilder builder = MqttWebSocketConfig.builder();
    // Path and query are copied only when non-empty, so the websocket builder keeps its defaults
    // otherwise.
    String path = connection.getPath();
    if (path != null && !path.isEmpty())
    {
      builder = builder.serverPath(path);
    }
    String query = connection.getQuery();
    if (query != null && !query.isEmpty())
    {
      builder = builder.queryString(query);
    }
    return builder.build();
  }

  /*
   * Applies the system's HTTP proxy, if one is selected for the websocket uri.
   */
  private static MqttClientBuilderBase<?> getProxyConfig(MqttClientBuilderBase<?> builder, URI connection) throws URISyntaxException
  {
    ProxySelector proxySelector = ProxySelector.getDefault();
    URI httpConnection = new URI("ws".equals(connection.getScheme()) ? "http" : "https",
            connection.getUserInfo(),
            connection.getHost(),
            connection.getPort(),
            connection.getPath(),
            connection.getQuery(),
            connection.getFragment());

    List<Proxy> proxies = proxySelector.select(httpConnection);
    // Only the first proxy returned is used, and only when it has an InetSocketAddress. A DIRECT
    // entry has a null address, so no proxy is configured.
    if (isProxyValid(proxies))
    {
      Proxy proxy = proxies.get(0);
      InetSocketAddress address = (InetSocketAddress)proxy.address();
      MqttProxyConfigBuilder.Nested<? extends MqttClientTransportConfigBuilder.Nested<?>> proxyBuilder = builder.transportConfig()
              .proxyConfig()
              .address(address)
              .protocol(MqttProxyProtocol.HTTP);

      // Credentials are asked of the JVM default Authenticator for the proxy host, always with the
      // protocol string "https".
      PasswordAuthentication authenticator = Authenticator.requestPasswordAuthentication(address.getHostName(),
              address.getAddress(), address.getPort(), "https", null, null, null,
              Authenticator.RequestorType.PROXY);
      // Credentials are applied only with a non-empty user name and a non-null password. Otherwise
      // the proxy is used without authentication.
      if (authenticator != null && authenticator.getUserName() != null && !authenticator.getUserName().isEmpty() && authenticator.getPassword() != null)
      {
        proxyBuilder = proxyBuilder.username(authenticator.getUserName())
          .password(new String(authenticator.getPassword()));
      }
      proxyBuilder.applyProxyConfig()
        .applyTransportConfig();
    }
    return builder;
  }

  private static boolean isProxyValid(List<Proxy> proxies)
  {
    return proxies != null &&
      !proxies.isEmpty() &&
      proxies.get(0).address() != null &&
      proxies.get(0).address() instanceof InetSocketAddress;
  }

}
