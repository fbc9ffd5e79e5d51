/*
 * Tests the password and token authenticators: when the password authenticator hands out
 * connection information, and which properties each authenticator adds for message handlers on an
 * HTTP transport and an MQTT 5 transport.
 */
package com.tridium.cloudLink.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.cloudLink.transport.BMqtt5Transport;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AuthenticatorTest
{
  /** Connection information only under a security manager that grants its permission, and only
   *  while the authenticator runs. */
  @Test
  void passwordConnectionInfoNeedsThePermission()
    throws Exception
  {
    BCloudConnectionService ccs = CloudTests.service();
    BPasswordAuthenticator auth = CloudTests.password("tcp://hub.test:1883", "station1");
    ccs.getAuthenticators().add("password", auth);
    // Checked before CloudTests.start, so the empty map shows that a stopped authenticator gives
    // nothing even when the permission is granted.
    assertTrue(CloudTests.withSecurityManager(true, () -> auth.getConnectionInfo("IoTHub2")).isEmpty(), "not running");
    CloudTests.start(ccs);
    try
    {
      Map<String, String> info = CloudTests.withSecurityManager(true, () -> auth.getConnectionInfo("IoTHub2"));
      assertEquals(Map.of("hostName", "tcp://hub.test:1883", "id", "user", "token", "secret", "clientId", "station1"), info);
      // With false the permission is withheld, and the call throws SecurityException instead of
      // returning an empty map.
      assertThrows(SecurityException.class, () -> CloudTests.withSecurityManager(false, () -> auth.getConnectionInfo("IoTHub2")));
      // With no security manager at all, the result is an empty map rather than an exception.
      assertTrue(auth.getConnectionInfo("IoTHub2").isEmpty(), "no security manager");
      assertTrue(auth.canAuthenticate());
      assertTrue(auth.isRegistered());
      // An empty end point alone makes isRegistered false.
      auth.setEndPoint("");
      assertFalse(auth.isRegistered());
    }
    finally
    {
      CloudTests.stop(ccs);
    }
  }

  @Test
  void messageHandlerProperties()
  {
    BPasswordAuthenticator password = CloudTests.password("https://hub.test", "station1");
    Map<String, Object> props = new HashMap<>();
    password.addMessageHandlerProperties(new BHttpTransport(), "endPoint", props);
    assertEquals(Map.of("SystemId", "station1", "Authorization", "Bearer https://hub.test"), props);
    props.clear();
    // An unknown property name drops the Authorization entry, but SystemId is still added.
    password.addMessageHandlerProperties(new BHttpTransport(), "noSuchProperty", props);
    assertEquals(Map.of("SystemId", "station1"), props);
    props.clear();
    password.addMessageHandlerProperties(new BMqtt5Transport(), "endPoint", props);
    assertEquals(Map.of("SystemId", "station1"), props, "connected transports get no header");

    BTokenAuthenticator token = new BTokenAuthenticator();
    props.clear();
    // A fresh token authenticator with a null property name still adds the header with the text
    // "null" after "Bearer", and it adds no SystemId.
    token.addMessageHandlerProperties(new BHttpTransport(), null, props);
    assertEquals(Map.of("Authorization", "Bearer null"), props);
    assertFalse(token.canAuthenticate());
    assertFalse(token.isRegistered());
    assertEquals("Token", token.getAuthenticatorId());
  }
}
