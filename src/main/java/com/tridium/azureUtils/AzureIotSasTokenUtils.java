package com.tridium.azureUtils;

import com.tridium.nre.security.KeyRing;
import com.tridium.nre.security.SecurityInitializer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.baja.sys.BAbsTime;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the shared access signature (SAS) tokens of IoT hub devices, and keeps the secrets of
 * {@link Storable} components in the station's key ring.
 */
public final class AzureIotSasTokenUtils
{
  private AzureIotSasTokenUtils() {}

  /**
   * A new SAS token for the device of the parameters, valid for their next token expiry period and
   * stored in the key ring under the token key. The parameters are validated, and their shared
   * access key loaded, from under the parameters key.
   * <p>
   * The token is {@code SharedAccessSignature sr=<resource>&sig=<signature>&se=<expiry>[&skn=<policy>]}:
   * the resource is the URL-encoded {@code <host>/devices/<device id>}, the expiry in seconds since
   * 1970, the signature the Base64 HMAC-SHA256 of {@code <resource>\n<expiry>} under the Base64
   * decoded key, and the policy the user name when there is one.
   */
  public static BAzureIotSasToken generateSasToken(BAzureSasTokenParameters params, String paramsStoreKey,
                                                   String tokenStoreKey)
    throws AzureSasException
  {
    params.validate(paramsStoreKey);
    BAbsTime now = BAbsTime.now();
    BAbsTime expiry = now.add(params.getNextTokenExpiryPeriod());
    String resource = urlEncode(params.getAzureHost() + "/devices/" + params.getAzureDeviceId());
    long expirySeconds = expiry.getMillis() / 1000L;
    String signature;
    try
    {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(Base64.getDecoder().decode(params.getStoreValue()), "HmacSHA256"));
      signature = Base64.getEncoder().encodeToString(
        mac.doFinal((resource + '\n' + expirySeconds).getBytes(StandardCharsets.UTF_8)));
    }
    catch (Exception e)
    {
      throw new AzureSasException("Cannot sign the SAS token of " + resource, e);
    }
    String token = "SharedAccessSignature sr=" + resource + "&sig=" + urlEncode(signature) + "&se=" + expirySeconds +
      (params.getUserName().isEmpty() ? "" : "&skn=" + urlEncode(params.getUserName()));
    BAzureIotSasToken sasToken = BAzureIotSasToken.make(token, now, expiry);
    sasToken.store(tokenStoreKey);
    return sasToken;
  }

  /**
   * Loads the secret kept under the key into the target; fails when the key ring holds none, or
   * one of another entry type.
   */
  public static void loadFromKeyRing(String storeKey, Storable target)
    throws Exception
  {
    String value = keyRing().loadSecret(storeKey, target.getStoreEntryType());
    if (value == null)
    {
      throw new AzureSasException("Nothing is stored in the key ring under " + storeKey);
    }
    target.load(value);
  }

  /**
   * Keeps the secret of the source in the key ring under the key.
   */
  static void storeInKeyRing(String storeKey, Storable source)
    throws AzureSasException
  {
    if (storeKey == null || storeKey.isEmpty() || source.getStoreValue() == null)
    {
      throw new AzureSasException("Nothing to store in the key ring under \"" + storeKey + '"');
    }
    try
    {
      keyRing().storeSecret(storeKey, source.getStoreEntryType(), source.getStoreValue());
    }
    catch (SecurityException e)
    {
      throw new AzureSasException("Cannot store in the key ring under " + storeKey, e);
    }
  }

  private static KeyRing keyRing()
  {
    return SecurityInitializer.getInstance().getSecurityInfoProvider().getKeyRing();
  }

  private static String urlEncode(String s)
  {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
