package com.tridium.cloudLink.forge.auth;

import com.tridium.json.JSONObject;

/**
 * The token endpoint's answer to a client credentials request.
 */
public class ForgeTokenResponse
{
  public ForgeTokenResponse(int statusCode, String body)
  {
    this.statusCode = statusCode;
    this.body = body;
  }

  /**
   * The token information ("access_token", "expires_in", ...).
   * @throws IllegalStateException when the request did not succeed.
   */
  public JSONObject getTokenInfo()
  {
    if (statusCode < 200 || statusCode > 299)
    {
      throw new IllegalStateException("Token request failed with HTTP status " + statusCode);
    }
    return new JSONObject(body);
  }

  private final int statusCode;
  private final String body;
}
