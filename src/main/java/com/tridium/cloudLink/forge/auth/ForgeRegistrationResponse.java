package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONObject;

import java.util.List;

/**
 * The answer to an IoT Hub registration or registration status request: its "message" tells how
 * the registration stands ("success", "pending", ...).
 */
public class ForgeRegistrationResponse
{
  public ForgeRegistrationResponse(HttpResponseMessage response)
  {
    statusCode = response.getStatusCode();
    List<String> headers = response.getHeaders().get("content-type");
    if (headers != null && headers.stream().anyMatch(h -> h.startsWith("application/json")))
    {
      message = new JSONObject(response.getBodyAsString()).optString(MESSAGE, null);
    }
  }

  /**
   * True for a 200 answer that carries a message.
   */
  public boolean isSuccessful()
  {
    return statusCode == 200 && message != null;
  }

  /**
   * The message, or null when the answer was not JSON or had none.
   */
  public String getMessage()
  {
    return message;
  }

  private final int statusCode;
  private String message;

  private static final String MESSAGE = "message";
}
