/*
 * Checks the client-credentials token provider in two ways: through a token authenticator that
 * turns the token into an Authorization header, and by calling it directly. Covers a good secret,
 * a refused secret and an unconfigured provider.
 */
package com.tridium.cloudLink.forge.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.auth.BTokenAuthenticator;
import com.tridium.cloudLink.transport.BHttpTransport;

import java.util.HashMap;
import java.util.Map;

import javax.baja.security.BPassword;

import org.junit.jupiter.api.Test;

class ForgeServiceAppTokenProviderTest
{
  /** The token authenticator's header carries the client-credentials token, cached until it
   *  expires and then fetched again; refused credentials give the empty token. */
  @Test
  void getsCachesAndRefreshesTheToken() throws Exception
  {
    try (CloudIdentity cloud = new CloudIdentity())
    {
      cloud.service.addClient("app", "s3cret");
      // With a lifetime of 1, the 1.1 s sleep below outlasts the cached token.
      cloud.service.setTokenLifetime(1);
      BForgeServiceAppTokenProvider provider = provider(cloud, "s3cret");
      // The provider with the wrong secret is not attached to the authenticator, so its refusal
      // does not disturb the cached token.
      BForgeServiceAppTokenProvider refused = provider(cloud, "wrong");
      BTokenAuthenticator auth = new BTokenAuthenticator();
      auth.setTokenProvider(provider);
      cloud.ccs.getAuthenticators().add("token", auth);
      cloud.start();

      String token = header(auth);
      // 43 characters is the unpadded base64url length of 32 bytes.
      assertTrue(token.matches("Bearer [\\w-]{43}"), token);
      assertEquals(token, header(auth), "cached");
      Thread.sleep(1100);
      assertNotEquals(token, header(auth), "expired and fetched again");

      assertEquals("", refused.getToken(cloud.channel));
      // A provider with no URL, id or secret cannot authenticate, and it returns the empty token
      // instead of throwing.
      assertFalse(new BForgeServiceAppTokenProvider().canAuthenticate());
      assertEquals("", new BForgeServiceAppTokenProvider().getToken(cloud.channel));
    }
  }

  private static BForgeServiceAppTokenProvider provider(CloudIdentity cloud, String secret)
  {
    BForgeServiceAppTokenProvider provider = new BForgeServiceAppTokenProvider();
    provider.setProviderUrl("https://" + cloud.service.getAddress() + "/oauth2/token");
    provider.setId("app");
    provider.setSecret(BPassword.make(secret));
    return provider;
  }

  private static String header(BTokenAuthenticator auth)
  {
    Map<String, Object> props = new HashMap<>();
    auth.addMessageHandlerProperties(new BHttpTransport(), null, props);
    // The result is null when the authenticator adds no Authorization entry.
    return (String)props.get("Authorization");
  }
}
