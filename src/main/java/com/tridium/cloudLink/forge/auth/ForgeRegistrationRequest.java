package com.tridium.cloudLink.forge.auth;

import static com.tridium.cloudLink.forge.ForgeConstants.ACTIVITY_ID;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the POST, authenticated with the federated identity certificate, that registers the RPK
 * system (its id, type, public key, ownership code and gateway) for IoT Hub.
 */
public class ForgeRegistrationRequest implements IMessageBuilder
{
  public ForgeRegistrationRequest(String server, BRpkAuthenticator rpk, String certAlias)
  {
    this.server = server;
    this.rpk = rpk;
    this.certAlias = certAlias;
  }

  /**
   * Returns null when the host does not form a valid URL.
   */
  @Override
  public IMessage toMessage(boolean isFinal)
  {
    StringWriter sw = new StringWriter();
    JSONWriter writer = QuickJSONWriter.make(sw);
    writer.object()
      .key("SystemId").value(rpk.getSystemId())
      .key("systemType").value(rpk.getSystemType())
      .key("publicKey").value(rpk.getSystemPublicKey())
      .key("systemOwnershipCode").value(rpk.getSystemOwnershipCode())
      .key("gatewayId").value(rpk.getGatewayId())
      .endObject();
    return makeMessage(server, API_PATH, certAlias, sw.toString());
  }

  /**
   * A JSON POST to the path of the host, sent with the certificate of the alias and a new
   * x-activity-id; null when the host does not form a valid URL.
   */
  static IMessage makeMessage(String server, String path, String certAlias, String body)
  {
    URL url;
    try
    {
      url = new URL("https://" + server + path);
    }
    catch (MalformedURLException ex)
    {
      log.log(Level.INFO, "Unable to build URL for IoT Hub registration", log.isLoggable(Level.FINE) ? ex : null);
      return null;
    }
    String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending IoT Hub registration message " + path + " with correlation " + correlationId);
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, Collections.singletonMap(ACTIVITY_ID, correlationId))
      .mimeType("application/json")
      .certAlias(certAlias)
      .body(body)
      .build();
  }

  private final String server;
  private final BRpkAuthenticator rpk;
  private final String certAlias;

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
  private static final String API_PATH = "/api/v1/iothub/registration";
}
