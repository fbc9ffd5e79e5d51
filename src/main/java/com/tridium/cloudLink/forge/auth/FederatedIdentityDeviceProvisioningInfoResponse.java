/*
 * Turns the provisioning manifest reply into a CloudLinkConfiguration. The constructor records the
 * status code and a retry interval from retry-after. Only for a JSON body does it read the entity
 * tag and the cloudLink object, whose authenticators, transports and channels arrays are converted
 * in order by the recursive getComponentConfiguration. For a non-JSON reply getConfig returns null
 * and getETag returns the empty string.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.provisioning.CloudLinkConfiguration;
import com.tridium.cloudLink.provisioning.ComponentConfiguration;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Device Provisioning Info Response.
 * The retry interval comes from the retry-after header and defaults to 900.
 */
public class FederatedIdentityDeviceProvisioningInfoResponse
{
  public FederatedIdentityDeviceProvisioningInfoResponse(HttpResponseMessage message)
  {
    statusCode = message.getStatusCode();

    // retry-after is read whatever the content type, so a reply with no JSON body can still set
    // the wait. The first value is parsed as a whole number, e.g. "120" gives 120; without the
    // header retry stays 900.
    List<String> headers = message.getHeaders().get("retry-after");
    if (headers != null && !headers.isEmpty())
    {
      retry = Integer.parseInt(headers.get(0));
    }

    headers = message.getHeaders().get("content-type");
    if (headers != null && headers.stream().anyMatch(h -> h.startsWith("application/json")))
    {
      // The etag is read only for JSON replies; otherwise the empty string default is kept.
      headers = message.getHeaders().get(E_TAG);
      if (headers != null && !headers.isEmpty())
      {
        eTag = headers.get(0);
      }

      JSONObject data = new JSONObject(message.getBodyAsString());
      JSONObject clProvisioningData = data.getJSONObject(CLOUD_LINK);

      // Each array is added in its JSON order, so the configuration keeps the server's ordering
      // within authenticators, transports and channels.
      config = new CloudLinkConfiguration();
      JSONArray authenticators = clProvisioningData.getJSONArray(AUTHENTICATORS);
      for (int i = 0; i < authenticators.length(); i++)
      {
        JSONObject authenticator = authenticators.getJSONObject(i);
        config.addAuthenticator(getComponentConfiguration(authenticator));
      }
      JSONArray transports = clProvisioningData.getJSONArray(TRANSPORTS);
      for (int i = 0; i < transports.length(); i++)
      {
        JSONObject transport = transports.getJSONObject(i);
        config.addTransport(getComponentConfiguration(transport));
      }
      JSONArray channels = clProvisioningData.getJSONArray(CHANNELS);
      for (int i = 0; i < channels.length(); i++)
      {
        JSONObject channel = channels.getJSONObject(i);
        config.addChannel(getComponentConfiguration(channel));
      }
    }
    else
    {
      // headers is reassigned only on the JSON path, so here it still holds the content-type
      // values. The log names the first one, or nothing if the header was absent.
      log.info("device provisioning response, expected JSON" + ((headers != null && !headers.isEmpty()) ? " but got " + headers.get(0) : ""));
    }
  }

  public int getStatusCode()
  {
    return statusCode;
  }


  public String getETag()
  {
    return eTag;
  }


  public int getRetry()
  {
    return retry;
  }

  public CloudLinkConfiguration getConfig()
  {
    return config;
  }

  /**
   * Builds one component from its JSON: name, module and type are read with getString, while
   * facets, flags and value are optional and become null when absent. Each entry of an optional
   * properties array is converted by a recursive call and added as a child, so nesting of any
   * depth is kept. E.g. a component with two properties, one of which has a property of its own,
   * yields a tree of four configurations.
   */
  @NotNull
  private static ComponentConfiguration getComponentConfiguration(JSONObject componentData)
  {
    String name = componentData.getString(NAME);
    String module = componentData.getString(MODULE);
    String type = componentData.getString(TYPE);
    String facets = componentData.optString(FACETS, null);
    String flags = componentData.optString(FLAGS, null);
    Object value = componentData.opt(VALUE);
    ComponentConfiguration config = new ComponentConfiguration(name, module, type, facets, flags, value);
    JSONArray children = componentData.optJSONArray(PROPERTIES);
    if(children != null)
    {
      for (int i = 0; i < children.length(); i++)
      {
        ComponentConfiguration child = getComponentConfiguration(children.getJSONObject(i));
        config.addProperty(child);
      }
    }
    return config;
  }

  private final int statusCode;
  private String eTag = "";
  private CloudLinkConfiguration config;
  private int retry = 900;

  private static final Logger   log             = Logger.getLogger("cloudLink.auth.federated");
  private static final String   CLOUD_LINK      = "cloudLink";
  private static final String   AUTHENTICATORS  = "authenticators";
  private static final String   TRANSPORTS      = "transports";
  private static final String   CHANNELS        = "channels";
  private static final String   E_TAG           = "etag";
  private static final String   NAME            = "name";
  private static final String   MODULE          = "module";
  private static final String   TYPE            = "type";
  private static final String   FACETS          = "facets";
  private static final String   FLAGS           = "flags";
  private static final String   VALUE           = "value";
  private static final String   PROPERTIES      = "properties";
}
