/*
 * Sends cloud-link HTTP request messages through OkHttp and completes each message's transport
 * future with either the response or a failure. OkHttp clients are cached per certificate alias,
 * or under a default key, in a concurrent map. They are built on first use from the TLS and
 * timeout properties, and the whole map is dropped when the component stops or a timeout changes,
 * so the next request rebuilds them. send checks status, converts the message with makeRequest,
 * executes it in a privileged block, logs the response through the logger found in started, and
 * turns unsuccessful responses into HttpStatusException. retriableError then decides which
 * failures are worth retrying.
 */
package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.crypto.core.io.CoreClientTrustManager;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CryptoCoreClientSocketFactory;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;

/**
 * HTTP Transport for Cloud Link
 */
@NiagaraType
@NiagaraProperties(
    {
        // The three timeouts are in milliseconds with a minimum of 0; sslProtocol is read-only and
        // hidden, and its display tag is the TLS version name handed to both the ConnectionSpec
        // and ClientTlsParameters in makeClient.
        @NiagaraProperty(
            name = "connectTimeout",
            type = "int",
            defaultValue = "15000",
            facets = {
                @Facet(name = "BFacets.MIN", value = "0"),
                @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
            }
        ),
        @NiagaraProperty(
            name = "readTimeout",
            type = "int",
            defaultValue = "30000",
            facets = {
                @Facet(name = "BFacets.MIN", value = "0"),
                @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
            }
        ),
        @NiagaraProperty(
            name = "writeTimeout",
            type = "int",
            defaultValue = "15000",
            facets = {
                @Facet(name = "BFacets.MIN", value = "0"),
                @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
            }
        ),
        @NiagaraProperty(
            name = "sslProtocol",
            type = "BTlsVersion",
            defaultValue = "BTlsVersion.TLSv1_2",
            flags = Flags.READONLY | Flags.HIDDEN,
            facets = {
                @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
            }
        )
    }
)
public class BHttpTransport
    extends BAbstractConnectionlessTransport
{ /*-
   <editor-fold desc="BDefault API for BHttpTransport">
   -*/
  
  /*
    Default API for connectTimeout property
  */
  
  public static final Property connectTimeout = newProperty(0, 15000,
      BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));
  
  /**
   * Get the {@code connectTimeout} property.
   */
  public int getConnectTimeout() { return getInt(connectTimeout); }
  
  /**
   * Set the {@code connectTimeout} property.
   * @param v The property value
   */
  public void setConnectTimeout(int v) { setInt(connectTimeout, v, null); }
  
  /*
    Default API for readTimeout property
  */
  
  public static final Property readTimeout = newProperty(0, 30000,
      BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));
  
  /**
   * Get the {@code readTimeout} property.
   */
  public int getReadTimeout() { return getInt(readTimeout); }
  
  /**
   * Set the {@code readTimeout} property.
   * @param v The property value
   */
  public void setReadTimeout(int v) { setInt(readTimeout, v, null); }
  
  /*
    Default API for writeTimeout property
  */
  
  public static final Property writeTimeout = newProperty(0, 15000,
      BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));
  
  /**
   * Get the {@code writeTimeout} property.
   */
  public int getWriteTimeout() { return getInt(writeTimeout); }
  
  /**
   * Set the {@code writeTimeout} property.
   * @param v The property value
   */
  public void setWriteTimeout(int v) { setInt(writeTimeout, v, null); }
  
  /*
    Default API for sslProtocol property
  */
  
  public static final Property sslProtocol = newProperty(Flags.READONLY | Flags.HIDDEN, BTlsVersion.TLSv1_2,
      BFacets.make(BFacets.SECURITY, BBoolean.TRUE));
  
  /**
   * Get the {@code sslProtocol} property.
   */
  public BTlsVersion getSslProtocol() { return (BTlsVersion)get(sslProtocol); }
  
  /**
   * Set the {@code sslProtocol} property.
   * @param v The property value
   */
  public void setSslProtocol(BTlsVersion v) { set(sslProtocol, v, null); }
  
  /*-
   </editor-fold>
   -*/


  /*-
  Type defaults
  -*/
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpTransport.class);
  
  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }
  
  @Override
  public String getTransportType()
  {
    // started uses this value as the key to look up the message handler factory, so it must match
    // the key that factory is registered under.
    return "HTTP";
  }

  @Override
  public void started() throws Exception
  {
    super.started();

    // Verify connection service isn't in fatal fault.
    // If transport goes into fault from other eventuality then connection service isn't an issue.
    if (getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(true))
    {
      return;
    }

    // Get message logger.
    BAbstractCloudLinkHandlerFactory factory = getConnectionService()
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
        .getMessageHandlerFactory(getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    messageLogger = factory.getMessageLogger();
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    // Emptying the cache means a restart builds fresh clients from whatever property values are
    // current then.
    clients.clear();
  }

  @Override
  public void changed(Property prop, Context context)
  {
    // Property changes are ignored while stopped or when the connection service is missing or in
    // fatal fault; stopped and started clear or reconfigure separately.
    if (!isRunning() || getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(true))
    {
      return;
    }

    if (prop.equals(connectTimeout) || prop.equals(writeTimeout) || prop.equals(readTimeout))
    {
      // sslProtocol is not in this check because it is read-only; only the three timeouts
      // invalidate cached clients.
      clients.clear(); //dump clients and let them reconfigure at next request
    }
  }
  
  private OkHttpClient getClient(String certAlias) throws Exception
  {
    OkHttpClient client;
    // A null alias maps to DEFAULT_CLIENT, the same key makeClient stores it under; any other
    // alias is used as its own key.
    if (certAlias == null) // using default configured certificate
    {
      client = clients.get(DEFAULT_CLIENT);
    }
    else
    {
      client = clients.get(certAlias);
    }
    
    if (client == null)
    {
      // makeClient also stores the new client, so two concurrent first requests for one key may
      // each build a client, with the later put replacing the earlier in the map.
      client = makeClient(certAlias);
    }
    
    return client;
  }
  
  private OkHttpClient makeClient(String certAlias) throws Exception
  {
    try
    {
      return AccessController.doPrivileged((PrivilegedExceptionAction<OkHttpClient>)() ->{
        // MODERN_TLS is narrowed to the single protocol version from sslProtocol and to the
        // platform's recommended cipher suites.
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).
            tlsVersions(getSslProtocol().getDisplayTag(null)).
            cipherSuites(CryptoSupport.getRecommendedCipherSuites()).
            build();
        
        // The alias (possibly null) goes into the TLS parameters, so each cached client's socket
        // factory presents the certificate for its own key.
        ClientTlsParameters tlsParameters = new ClientTlsParameters(getSslProtocol().getDisplayTag(null), certAlias);
        
        CryptoCoreClientSocketFactory factory = new CryptoCoreClientSocketFactory(tlsParameters);
        CoreClientTrustManager trustManager = CoreClientTrustManager.make(CoreCryptoManager.get(), () -> null);
        
        OkHttpClient client = new OkHttpClient.Builder().
            connectionSpecs(Collections.singletonList(spec)).
            sslSocketFactory(factory, trustManager).
            connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS).
            writeTimeout(getWriteTimeout(), TimeUnit.MILLISECONDS).
            readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS).
            build();
        // Caching happens inside the privileged action, so a build that throws leaves nothing in
        // the map.
        clients.put(certAlias != null ? certAlias : DEFAULT_CLIENT, client);
        return client;
      });
    }
    catch(PrivilegedActionException e)
    {
      // Rethrowing the inner exception lets callers of getClient see the original checked
      // exception rather than the wrapper.
      throw e.getException();//unwrap
    }
  }

  @Override
  public void send(MessageWrapper<? extends IMessage> payload) throws IOException
  {
    // Fault and disabled states complete the future exceptionally and return without throwing, so
    // the caller learns of them only through the future.
    if (getStatus().isFault())
    {
      payload.getTransportFuture().completeExceptionally(
          new IOException("Unable to send while HTTP transport is in fault."));
      return;
    }

    if (getStatus().isDisabled())
    {
      payload.getTransportFuture().completeExceptionally(
          new IOException("Unable to send while HTTP transport is disabled."));
      return;
    }

    try
    {
      // Unlike the status checks, a wrong message type both fails the future and throws the
      // IOException to the caller.
      if (!(payload.getMessage() instanceof HttpRequestMessage))
      {
        IOException ioEx = new IOException("Invalid message type for HTTP transport " + payload.getMessage().getClass().getName());
        payload.getTransportFuture().completeExceptionally(ioEx);
        throw ioEx;
      }

      // Checked exceptions raised inside the action, such as an IOException from execute, come out
      // wrapped in PrivilegedActionException and are handed to the future below.
      HttpResponseMessage responseMessage = AccessController.doPrivileged((PrivilegedExceptionAction<HttpResponseMessage>)()->{

        HttpRequestMessage message = (HttpRequestMessage)payload.getMessage();
        // An empty certificate alias becomes null and so selects the default client.
        OkHttpClient client = getClient(message.getCertificateAlias().orElse(null));
        Request request = makeRequest(message);

        Response response = client.newCall(request).execute();
        final HttpResponseMessage resultMessage = new HttpResponseMessage(response);
        // Logging happens before the success check, so failed responses are logged as well.
        messageLogger.accept(resultMessage);

        if (!response.isSuccessful())
        {
          String errorMessage = "";
          JSONObject jsonErr = null;
          if (response.body() != null)
          {
            // The subtype test matches any JSON flavour; for example application/problem+json has
            // subtype problem+json, which contains json.
            MediaType contentType = response.body().contentType();
            if (contentType != null && contentType.subtype().toLowerCase().contains("json"))
            {
              // The body is read once into bodyText because an OkHttp body can be consumed only
              // once; the catch below reuses that text.
              String bodyText = response.body().string();
              try
              {
                jsonErr = new JSONObject(new JSONTokener(bodyText));
                // For a body {"message":"quota"} errorMessage becomes quota; for {"code":5}, which
                // has no message key, it becomes the whole object's text.
                errorMessage = jsonErr.optString("message", Objects.toString(jsonErr));
              }
              catch (RuntimeException parseEx)
              {
                // A body that does not parse as JSON is reported as plain text.
                jsonErr = null;
                errorMessage = bodyText;
              }
            }
            else
            {
              errorMessage = response.body().string();
            }
          }
          // An empty body, or one that is not there at all, falls back to the status line's reason
          // phrase, for example Not Found.
          if (errorMessage.isEmpty())
          {
            errorMessage = response.message();
          }
          // The parsed JSON (or null) and the response headers as a multimap travel with the
          // status code for callers and for retriableError.
          throw new HttpStatusException(response.code(), errorMessage, response.headers().toMultimap(), jsonErr);
        }
        return resultMessage;

      });

      payload.getTransportFuture().complete(responseMessage);
    }
    catch(PrivilegedActionException e)
    {
      Exception inner = e.getException();
      // The failure goes only to the future; send returns normally in this case.
      payload.getTransportFuture().completeExceptionally(inner);
    }
  }

  @Override
  public boolean canSend()
  {
    // Whether sending is possible rests entirely on isOperational.
    return isOperational();
  }

  /**
   * Takes the provided HttpRequestMessage and builds a new OkHttp Request object capable of being transmitted.
   * @param message The message to convert.
   * @return The built OkHttp Request.
   */
  private static Request makeRequest(HttpRequestMessage message)
  {
    Request.Builder reqBuilder = new Request.Builder();
    reqBuilder.url(message.getUrl());
    RequestBody o;
    if (message.hasBody())
    {
      // MediaType.get throws IllegalArgumentException if the message's MIME type does not parse.
      MediaType mimeType = MediaType.get(message.getMimeType());

      if (message.isFileUpload())
      {
        // A file upload becomes a multipart form with one part named file, carrying the file's
        // name and the message's MIME type.
        o = new MultipartBody.Builder().setType(MultipartBody.FORM).
            addFormDataPart("file", message.getFileToUpload().getName(), RequestBody.create(message.getFileToUpload(), mimeType)).
            build();
      }
      else if (message.isBodyStreamed())
      {
        // OkHttp calls writeTo when it transmits, and the message's consumer writes straight into
        // the sink's stream; no length is given, so the size is not known ahead of time.
        o = new RequestBody()
        {
          @Override
          public MediaType contentType() { return mimeType; }
          @Override
          public void writeTo(BufferedSink bufferedSink) throws IOException
          {
            message.getBodyStream().accept(bufferedSink.outputStream());
          }
        };
      }
      else
      {
        o = RequestBody.create(message.getBody(), mimeType);
      }

      // Only POST, PUT, PATCH and DELETE carry a body; any other method is logged, its body is
      // dropped, and the builder keeps OkHttp's default GET.
      if (message.getMethod() == HttpRequestMessage.Method.POST)
      {
        reqBuilder.post(o);
      }
      else if (message.getMethod() == HttpRequestMessage.Method.PUT)
      {
        reqBuilder.put(o);
      }
      else if (message.getMethod() == HttpRequestMessage.Method.PATCH)
      {
        reqBuilder.patch(o);
      }
      else if (message.getMethod() == HttpRequestMessage.Method.DELETE)
      {
        reqBuilder.delete(o);
      }
      else
      {
        log.warning(() -> String.format("Unsupported: HTTP Message of type %s with a body, dropping body.",
            message.getMethod()));
      }
    }
    else if (message.getMethod() == HttpRequestMessage.Method.GET)
    {
      reqBuilder.get();
    }
    else if (message.getMethod() == HttpRequestMessage.Method.DELETE)
    {
      reqBuilder.delete();
    }
    else if (message.getMethod() == HttpRequestMessage.Method.POST)
    {
      // POST needs a non-null body in OkHttp, so an empty one is supplied.
      reqBuilder.post(Util.EMPTY_REQUEST);
    }
    else
    {
      // The builder's default method is GET, so PUT or PATCH with no body is sent as GET.
      log.warning(() -> String.format("Unsupported: HTTP Message of type %s with no body, using GET.",
          message.getMethod()));
    }

    Map<String, Object> headers = message.getRequestHeaders();
    if (headers != null)
    {
      // addHeader appends rather than replaces, and each value is sent as its toString text.
      headers.forEach((key, value) -> reqBuilder.addHeader(key, value.toString()));
    }

    return reqBuilder.build();
  }

  @Override
  protected boolean retriableError(Throwable err)
  {
    if (err instanceof HttpStatusException)
    {
      HttpStatusException httpErr = (HttpStatusException) err;
      // Example: a 503 or 500 returns true and is retried, while 404 returns false; every status
      // outside the three cases below is retried.
      switch(httpErr.getStatusCode())
      {
        case 304: //not modified
        case 404: //not found
        case 418: //I'm teapot
          return false;
        default:
          return true;
      }
    }
    // Any failure that is not an HttpStatusException, such as a timeout or connection error,
    // counts as retriable.
    return true;
  }

  // Keyed by certificate alias or DEFAULT_CLIENT; a concurrent map lets send, changed and stopped
  // read, add and clear entries while they overlap.
  private final Map<String, OkHttpClient> clients = new ConcurrentHashMap<>();
  // Set in started from the handler factory and called with every response in send.
  private Consumer<IMessage> messageLogger;
  private final static Logger log = Logger.getLogger("cloudLink.transport.http");
  // Cache key for the client built when a message names no certificate alias.
  protected final static String DEFAULT_CLIENT = "default";
}
