/*
 * Gets an OAuth client-credentials access token for Forge and caches it. getToken compares the
 * cached expiry with now. Once the expiry has passed, and if id, secret and provider URL are all
 * set, it POSTs to the provider URL with HTTP Basic credentials through the messaging channel's
 * HTTP transport. It waits for the reply for at most that transport's default timeout, then stores
 * access_token and an expiry of expires_in seconds from now. A failure or missing configuration
 * leaves the token as an empty string without moving the expiry, so the next call tries again.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.auth.BAbstractTokenProvider;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Authenticates a service with the Forge platform using client credentials.
 */
 @NiagaraType
 @NiagaraProperties
 ({
   // providerUrl must be a full URL for new URL(), and id and secret together form the Basic
   // credentials.
   @NiagaraProperty(name = "providerUrl", type = "BString", defaultValue = "BString.DEFAULT"),
   @NiagaraProperty(name = "id", type = "BString", defaultValue = "BString.DEFAULT"),
   @NiagaraProperty(name = "secret", type = "BPassword", defaultValue = "BPassword.DEFAULT")
 })
public class BForgeServiceAppTokenProvider extends BAbstractTokenProvider
{

   // Property "providerUrl"

   /**
    * Slot for the {@code providerUrl} property.
    * @see #getProviderUrl
    * @see #setProviderUrl
    */
   public static final Property providerUrl = newProperty(0, BString.DEFAULT, null);

   /**
    * Get the {@code providerUrl} property.
    * @see #providerUrl
    */
   public String getProviderUrl() { return getString(providerUrl); }

   /**
    * Set the {@code providerUrl} property.
    * @see #providerUrl
    */
   public void setProviderUrl(String v) { setString(providerUrl, v, null); }

   // Property "id"

   /**
    * Slot for the {@code id} property.
    * @see #getId
    * @see #setId
    */
   public static final Property id = newProperty(0, BString.DEFAULT, null);

   /**
    * Get the {@code id} property.
    * @see #id
    */
   public String getId() { return getString(id); }

   /**
    * Set the {@code id} property.
    * @see #id
    */
   public void setId(String v) { setString(id, v, null); }

   // Property "secret"

   /**
    * Slot for the {@code secret} property.
    * @see #getSecret
    * @see #setSecret
    */
   public static final Property secret = newProperty(0, BPassword.DEFAULT, null);

   /**
    * Get the {@code secret} property.
    * @see #secret
    */
   public BPassword getSecret() { return (BPassword)get(secret); }

   /**
    * Set the {@code secret} property.
    * @see #secret
    */
   public void setSecret(BPassword v) { set(secret, v, null); }

   // Type
   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BForgeServiceAppTokenProvider.class);

  // Set only inside getToken. It holds the last token obtained, or "" after a failure or when
  // configuration is missing.
  private String token;
  @Override
  public String getToken(BMessagingChannel messagingChannel)
  {
    // A request is made only once the current time passes expiration. Before that, the cached
    // token is returned with no network call. For example, expires_in 3600 keeps the token for one
    // hour after the reply.
    if (expiration.getMillis() < BAbsTime.now().getMillis())
    {
      if (canAuthenticate())
      {
        log.config("Obtaining new token");
        try
        {
          // getSecret().getValue() yields the plain secret text that is put into the Basic header.
          JSONObject tokenInfo = authenticate(messagingChannel, getId(), getSecret().getValue());
          this.token = tokenInfo.getString("access_token");
          this.expiration = BAbsTime.now().add(BRelTime.makeSeconds(tokenInfo.getInt("expires_in")));
        }
        catch (Exception ex)
        {
          // The stack trace is attached only when FINE is enabled. expiration is left unchanged,
          // so the next getToken call retries at once.
          log.log(Level.WARNING, ex.getMessage(), (log.isLoggable(Level.FINE) ? ex : null));
          this.token = "";
        }
      }
      else
      {
        // Without a full configuration, any earlier token is cleared rather than reused.
        this.token = "";
      }
    }
    return this.token;
  }

  @Override
  public boolean canAuthenticate()
  {
    // All three settings are required: id and providerUrl must be non-empty, and secret must
    // differ from its default.
    return !getId().isEmpty() && !getSecret().isDefault() && !getProviderUrl().isEmpty();
  }

  private JSONObject authenticate(BMessagingChannel messagingChannel, String clientId, String clientSecret)
          throws InterruptedException, ExecutionException, TimeoutException, MalformedURLException
  {
    String ssoUrl = getProviderUrl();
    // Builds "id:secret", then encodes it as UTF-8 and Base64. For example, id "abc" with secret
    // "xyz" gives "abc:xyz", which becomes "Basic YWJjOnh5eg==".
    String credentials = clientId + ':' + clientSecret;

    Map<String, Object> headers = Collections.singletonMap("Authorization",
            "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));

    // Sends the form-encoded client-credentials body as a POST with the Basic header.
    ForgeTokenResponse appToken = communicateViaTransport(messagingChannel, HttpRequestMessage.Method.POST, ssoUrl,
            "application/x-www-form-urlencoded", FORGE_SSO_URL_BODY, headers);

    return appToken.getTokenInfo();
  }

  private static ForgeTokenResponse communicateViaTransport(BMessagingChannel messagingChannel, HttpRequestMessage.Method methodType, String uri, String mimeType, String body,
                                                            Map<String, Object> headers) throws MalformedURLException, InterruptedException, ExecutionException, TimeoutException
  {
    log.config("Looking for messaging channel");

    // If the channel is null or not operational, a RuntimeException is thrown, and getToken's
    // catch turns it into an empty token.
    if (messagingChannel != null && messagingChannel.isOperational())
    {
      log.config("Messaging channel was detected.");
      // This future bridges the asynchronous send to the blocking wait below. It completes with a
      // parsed response or with an exception.
      CompletableFuture<ForgeTokenResponse> sysConnFuture = new CompletableFuture<>();

      HttpRequestMessage sysConnRequest = new HttpRequestMessage.Builder(methodType, new URL(uri), headers)
              .mimeType(mimeType)
              .body(body)
              .build();

      CompletableFuture<IMessageResponse> reqFuture = messagingChannel.sendAsync("HTTP", sysConnRequest);
      // A transport error passes straight through. Otherwise the reply is cast to
      // HttpResponseMessage and closed by try-with-resources after it is read.
      reqFuture.whenComplete((resp, err) -> {
        if (err != null)
        {
          sysConnFuture.completeExceptionally(err);
        }
        else
        {
          try (HttpResponseMessage httpResp = (HttpResponseMessage) resp)
          {
            // The status code and body string must be read before the close at the end of the try
            // block.
            ForgeTokenResponse response = new ForgeTokenResponse(httpResp.getStatusCode(), httpResp.getBodyAsString());
            sysConnFuture.complete(response);
          }
          catch (Exception ex)
          {
            sysConnFuture.completeExceptionally(ex);
          }
        }
      });

      // Blocks for at most the HTTP transport's default message timeout. It throws
      // TimeoutException when that time runs out, or ExecutionException wrapping any error from
      // the callback.
      ForgeTokenResponse forgeResponse = sysConnFuture.get(
              messagingChannel.getChannelConfig().getTransport("HTTP").getDefaultMessageTimeout().getMillis(),
              TimeUnit.MILLISECONDS
      );
      return forgeResponse;
    }
    else
    {
      log.info("Messaging channel was not detected.");
      throw new RuntimeException("Messaging channel not found");
    }
  }

  // Expiry of the cached token. It starts at BAbsTime.DEFAULT and is updated only after a
  // successful token reply.
  private BAbsTime expiration = BAbsTime.DEFAULT;

  // Form body for the token request. It asks for the client_credentials grant with scope
  // "forge.access openid".
  protected final static String FORGE_SSO_URL_BODY = "grant_type=client_credentials&scope=forge.access openid";

  // Has the same logger name as BDevTestComponent, so both log under "cloudLink.auth.forge".
  protected static final Logger log = Logger.getLogger("cloudLink.auth.forge");
}
