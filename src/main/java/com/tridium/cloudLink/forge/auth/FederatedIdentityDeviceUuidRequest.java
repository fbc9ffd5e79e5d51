/*
 * Builds a POST that asks the federated identity service for the device UUID matching a device
 * code. The code is written as the only field of a JSON body, and the URL is the given host plus
 * the device registration uuid path over https. A random correlation id goes in the x-activity-id
 * header and is logged, so the exchange can be traced.
 */
package com.tridium.cloudLink.forge.auth;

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
 * Federated identity device UUID request message
 *
 */
public class FederatedIdentityDeviceUuidRequest implements IMessageBuilder
{

  public FederatedIdentityDeviceUuidRequest(String server, String deviceCode)
  {
    federatedIdentityHost = server;
    this.deviceCode = deviceCode;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    StringWriter sw = new StringWriter();
    JSONWriter writer = QuickJSONWriter.make(sw);
    // The JSON object is opened, filled and closed before the request is built, and the buffer's
    // text becomes the body. E.g. a device code ABC gives an object whose deviceCode field is ABC.
    writer.object();

    URL url = null;
    writer.key(DEVICE_CODE).value(deviceCode);
    writer.endObject();
    sw.flush();

    String urlStr = "https://" + federatedIdentityHost + API_PATH;
    try
    {
      url = new URL(urlStr);
    }
    catch (MalformedURLException ex)
    {
      log.log(Level.INFO, "Unable to build URL for federated identity device uuid request",
        log.isLoggable(Level.FINE) ? ex : null);
    }

    String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending device uuid message with correlation " + correlationId);
    // No certificate alias is set, and the header map holds only the correlation id; the device
    // code travels in the body.
    IMessage request = new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, Collections.singletonMap("x-activity-id", correlationId))
      .mimeType("application/json")
      .body(sw.getBuffer().toString())
      .build();
    return request;
  }

  private final String federatedIdentityHost;
  private final String deviceCode;

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
  private static final String DEVICE_CODE = "deviceCode";
  private static final String API_PATH = "/api/v1/deviceregistration/uuid";
}
