package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONObject;

import java.util.List;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;

/**
 * Federated identity device bootstrap response message
 *
 */
public class FederatedIdentityBootstrapResponse
{
  public FederatedIdentityBootstrapResponse(HttpResponseMessage message)
  {
    statusCode = message.getStatusCode();
    // A JSON content type, with or without parameters such as a charset, is read. For any other
    // content type every field stays null and isSuccessful() returns false.
    List<String> headers = message.getHeaders().get("content-type");
    if (headers != null && headers.stream().anyMatch(h -> h.startsWith("application/json")))
    {
      JSONObject data = new JSONObject(message.getBodyAsString());
      deviceCode = data.getString(DEVICE_CODE);
      userCode = data.getString(USER_CODE);
      directRegistrationUrl = data.getString(DIRECT_REGISTRATION_URL);
      // The expiration is converted to an absolute time from the local clock at parse time. For
      // example, expirationTimeInSeconds = 600 gives now plus 10 minutes.
      expiration = BAbsTime.now().add(BRelTime.makeSeconds(data.getInt(EXPIRATION_TIME_IN_SECONDS)));
      log.finest(() -> String.format("Federated Identity Bootstrap response status = %d, Device Code = %s, " +
        "User Code = %s, Registration URL = %s, Expiration = %s", statusCode, deviceCode, userCode, directRegistrationUrl, expiration));
    }
    else
    {
      // The lambda defers formatting, so the raw body is only read and formatted when CONFIG
      // logging is enabled.
      log.config(() -> String.format(BOOTSTRAP_ERROR_MSG_TEMPLATE, "application/json", message.getBodyAsString()));
    }
  }

  /**
   * Check to see if the request was successful
   *
   * @return true if request was successful, false otherwise
   */
  public boolean isSuccessful()
  {
    // A 200 status alone is not enough. A non-JSON or empty-code response still reports failure.
    return statusCode == 200 && deviceCode != null && !deviceCode.isEmpty();
  }

  /**
   * Get Device Code
   *
   * @return Device Code
   */
  public String getDeviceCode()
  {
    return deviceCode;
  }

  /**
   * Get User Code
   *
   * @return User Code
   */
  public String getUserCode()
  {
    return userCode;
  }

  /**
   * Get Registration URL
   *
   * @return Registration URL
   */
  public String getRegistrationUrl()
  {
    return directRegistrationUrl;
  }

  /**
   * Get Expiration Time for Device Code
   *
   * @return Expiration
   */
  public BAbsTime getExpirationTime()
  {
    return expiration;
  }

  // Class Properties
  ////////////////////////////////////////////////////////////////
  protected static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  // Private Properties
  //////////////////////////////////////////////////////////////
  private final int statusCode;
  private String deviceCode;
  private String userCode;
  private String directRegistrationUrl;
  /**
   * Stays null unless the response was JSON.
   */
  private BAbsTime expiration;

  private static final String DEVICE_CODE = "deviceCode";
  private static final String DIRECT_REGISTRATION_URL = "directRegistrationUrl";
  private static final String EXPIRATION_TIME_IN_SECONDS = "expirationTimeInSeconds";
  private static final String USER_CODE = "userCode";
  public static final String BOOTSTRAP_ERROR_MSG_TEMPLATE = "Federated Identity Bootstrap response body is not in %s format, response body is %s";
}
