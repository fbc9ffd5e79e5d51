package com.tridium.cloudLink.transport;

import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * An HTTP response whose status is not a success.
 */
public class HttpStatusException
  extends IOException
{
  public HttpStatusException(int statusCode, String message, Map<String, List<String>> headers, JSONObject json)
  {
    super(statusCode + ": " + message);
    this.statusCode = statusCode;
    this.headers = headers;
    this.json = json;
  }

  public int getStatusCode() { return statusCode; }

  public Map<String, List<String>> getHeaders() { return headers; }

  /**
   * The JSON error body, or null when the body was not JSON.
   */
  public JSONObject getJson() { return json; }

  private final int statusCode;
  private final Map<String, List<String>> headers;
  private final transient JSONObject json;
}
