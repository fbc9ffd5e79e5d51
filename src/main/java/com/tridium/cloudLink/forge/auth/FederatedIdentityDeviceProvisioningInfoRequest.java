/*
 * Builds a GET request for the device provisioning manifests on the given host over https. It is
 * authenticated with the given certificate alias and tagged with a fresh random correlation id in
 * the x-activity-id header. When a provisioning id is known, it is sent as If-None-Match so the
 * request becomes conditional on that entity tag.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Federated identity provisioning config request message
 *
 */
public class FederatedIdentityDeviceProvisioningInfoRequest implements IMessageBuilder
{

  public FederatedIdentityDeviceProvisioningInfoRequest(String server, String provisioningId, String certAlias)
  {
    this.server = server;
    // The provisioning id is stored and used as an HTTP entity tag, not as part of the URL.
    this.eTag = provisioningId;
    this.certAlias = certAlias;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    URL url = null;
    String urlStr = "https://" + server + API_PATH;
    try
    {
      url = new URL(urlStr);
    }
    catch (MalformedURLException ex)
    {
      log.log(Level.INFO, "Unable to build URL for device provisioning info request",
        log.isLoggable(Level.FINE) ? ex : null);
    }

    // A new UUID for each call lets one request be matched with its log line and its server-side
    // activity.
    String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending device provisioning info request with correlation " + correlationId);
    Map<String, Object> requestHeaders = new HashMap<>();
    requestHeaders.put("x-activity-id", correlationId);
    // A null or empty id adds no If-None-Match header, so the request is unconditional.
    if (eTag != null && !eTag.isEmpty())
    {
      requestHeaders.put(IF_NONE_MATCH, eTag);
    }
    IMessage request = new HttpRequestMessage.Builder(HttpRequestMessage.Method.GET, url, requestHeaders)
      .certAlias(certAlias)
      .build();

    return request;
  }

  private final String eTag;
  private final String certAlias;
  private final String server;

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
  private static final String IF_NONE_MATCH = "If-None-Match";
  private static final String API_PATH = "/api/v1/deviceprovisioning/manifests";
}
