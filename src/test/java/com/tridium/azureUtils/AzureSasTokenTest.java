/*
 * Tests the Azure IoT SAS token code through the key ring. The first test stores a shared access
 * key under one name and generates a token from it, stored under a second name. It then recomputes
 * the HMAC-SHA256 signature with javax.crypto and checks the token's sr, skn, se and sig fields.
 * The second test checks the messages of the IllegalStateException thrown for refused parameters.
 * Generation needs running parameters, which running() supplies.
 */
package com.tridium.azureUtils;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.StartTree;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AzureSasTokenTest
{
  /** The shared access key is kept in the key ring, a token is made from the parameters with it,
   *  kept there too and read back with its expiry; entries are loaded only as their own type. */
  @Test
  void makesStoresAndLoadsTokensThroughTheKeyRing()
    throws Exception
  {
    // The raw 32 random bytes are kept so the test can recompute the signature; make receives them
    // in base64.
    byte[] secret = new byte[32];
    new SecureRandom().nextBytes(secret);
    BAzureSasTokenParameters stored = BAzureSasTokenParameters.make("hub.example.net", "device-1", Base64.getEncoder().encodeToString(secret), "device");
    stored.store("sasTest.key");
    assertTrue(stored.getSharedAccessKeyStored());

    // The key is passed as null here, so generateSasToken must read it back from the key ring
    // under "sasTest.key".
    BAzureSasTokenParameters params = running(BAzureSasTokenParameters.make("hub.example.net", "device-1", null, "device"));
    params.setNextTokenExpiryPeriod(BRelTime.makeHours(2));
    BAzureIotSasToken token = AzureIotSasTokenUtils.generateSasToken(params, "sasTest.key", "sasTest.token");
    assertTrue(token.getTokenStored());
    // A 2-hour period means next expiry minus last generated time must be exactly 7,200,000 ms.
    assertEquals(BRelTime.makeHours(2).getMillis(), token.getNextExpiryTime().getMillis() - token.getLastGeneratedTime().getMillis());

    String value = new BAzureIotSasToken().getTokenValue("sasTest.token");
    assertTrue(value.startsWith("SharedAccessSignature "), value);
    Map<String, String> fields = new HashMap<>();
    // The value after the prefix is made of name=value pairs joined by '&'; each pair splits at
    // its first '=', and the value is URL-decoded.
    for (String f : value.substring("SharedAccessSignature ".length()).split("&"))
    {
      fields.put(f.substring(0, f.indexOf('=')), URLDecoder.decode(f.substring(f.indexOf('=') + 1), StandardCharsets.UTF_8));
    }
    assertEquals("hub.example.net/devices/device-1", fields.get("sr"));
    assertEquals("device", fields.get("skn"));
    // se holds the expiry in whole seconds, truncated by the division: for example, 5,999 ms gives
    // 5.
    assertEquals(token.getNextExpiryTime().getMillis() / 1000, Long.parseLong(fields.get("se")));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret, "HmacSHA256"));
    // The signed string is the resource with '/' URL-encoded as %2F, then a newline, then se.
    String signed = "hub.example.net%2Fdevices%2Fdevice-1\n" + fields.get("se");
    assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))), fields.get("sig"));

    // Entries load only as their own type, so validating against the token's name fails, and so
    // does validating against a name that was never stored.
    assertThrows(IllegalStateException.class, () -> params.validate("sasTest.token"), "a token is no shared access key");
    assertThrows(IllegalStateException.class, () -> params.validate("sasTest.none"));
    // Storing a fresh token, with nothing generated, throws AzureSasException.
    assertThrows(AzureSasException.class, () -> new BAzureIotSasToken().store("sasTest.empty"));
  }

  /** Parameters without a host or device name, with an expiry out of range, or not running, are
   *  refused with their message. */
  @Test
  void refusesIncompleteParameters()
  {
    // Each case changes a single field from an otherwise valid set and expects that field's
    // message.
    assertEquals("The Azure host is not set", refusal(running(BAzureSasTokenParameters.make("", "device-1", "a2V5", ""))));
    assertEquals("The Azure device id is not set", refusal(running(BAzureSasTokenParameters.make("hub.example.net", "", "a2V5", ""))));
    BAzureSasTokenParameters longExpiry = running(BAzureSasTokenParameters.make("hub.example.net", "device-1", "a2V5", ""));
    // 366 days is one day over the upper bound stated in the message.
    longExpiry.setNextTokenExpiryPeriod(BRelTime.makeDays(366));
    assertEquals("The token expiry period must be between 10 minutes and 365 days", refusal(longExpiry));
    // These parameters are not passed through running(), so generation refuses them as not
    // running.
    assertEquals("Can only generate a token in a running station", refusal(BAzureSasTokenParameters.make("hub.example.net", "device-1", "a2V5", "")));
  }

  private static String refusal(BAzureSasTokenParameters params)
  {
    // Returns the refusal's message so each case can compare it with assertEquals.
    return assertThrows(IllegalStateException.class, () -> AzureIotSasTokenUtils.generateSasToken(params, "sasTest.key", "sasTest.refused")).getMessage();
  }

  /**
   * Parenting the parameters under a fresh component and starting that tree makes them running,
   * which generateSasToken requires.
   */
  private static BAzureSasTokenParameters running(BAzureSasTokenParameters params)
  {
    BComponent root = new BComponent();
    root.add("params", params);
    StartTree.start(root);
    return params;
  }
}
