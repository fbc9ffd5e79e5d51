/*
 * Reads the reply to a device UUID request: the status code and, for a JSON body, the deviceUuid
 * field. isSuccessful requires that field to be non-empty together with status 200. Non-JSON
 * replies are logged at config level with the full body and leave the UUID null.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONObject;

import java.util.List;
import java.util.logging.Logger;

/**
 * Federated identity Device UUID response message
 *
 */
public class FederatedIdentityDeviceUuidResponse
{
  public FederatedIdentityDeviceUuidResponse(HttpResponseMessage message)
  {
    statusCode = message.getStatusCode();
    List<String> headers = message.getHeaders().get("content-type");
    if (headers != null && headers.stream().anyMatch(h -> h.startsWith("application/json")))
    {
      JSONObject data = new JSONObject(message.getBodyAsString());
      // opt gives null for a missing key, and an explicit JSON null is also mapped to null rather
      // than to the text of the NULL marker. Any other value, such as a number, is kept as its
      // toString text.
      Object uuid = data.opt(DEVICE_UUID);
      deviceUuid = uuid == null || uuid == JSONObject.NULL ? null : uuid.toString();

      log.finest(() -> String.format("Federated Identity Device UUID response status = %d, Device UUID = %s", statusCode, deviceUuid));
    }
    else
    {
      log.config(() -> String.format(DEVICE_UUID_ERROR_MSG_TEMPLATE, "application/json", message.getBodyAsString()));
    }
  }

  /**
   * Check to see if the request was successful
   *
   * @return true if request was successful, false otherwise
   */
  public boolean isSuccessful()
  {
    // A 200 reply whose body lacks the UUID or holds an empty string counts as a failure.
    return statusCode == 200 && deviceUuid != null && !deviceUuid.isEmpty();
  }

  /**
   * Get Device UUID
   *
   * @return Device UUID
   */
  public String getDeviceUuid()
  {
    return deviceUuid;
  }

  // Class Properties
  ////////////////////////////////////////////////////////////////
  protected static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  // Private Properties
  //////////////////////////////////////////////////////////////
  private final int statusCode;
  private String deviceUuid;

  private static final String DEVICE_UUID = "deviceUuid";
  public static final String DEVICE_UUID_ERROR_MSG_TEMPLATE = "Federated Identity Device UUID response body is not in %s format, response body is %s";
}
