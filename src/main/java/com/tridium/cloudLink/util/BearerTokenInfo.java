package com.tridium.cloudLink.util;

import com.tridium.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The header and claims of a JSON web token (three Base64url parts separated by dots: header,
 * claims, signature). The signature is not checked.
 */
public class BearerTokenInfo
{
  public BearerTokenInfo(String token)
  {
    String[] parts = token == null ? new String[0] : token.split("\\.");
    header = parts.length == 3 ? decode(parts[0]) : new JSONObject();
    claims = parts.length == 3 ? decode(parts[1]) : new JSONObject();
  }

  /**
   * The claim of that name, looked for in the claims and then in the header (where "alg" and
   * "typ" are); empty when the token has neither.
   */
  public String getSpecificClaim(String name)
  {
    return claims.has(name) ? claims.optString(name) : header.optString(name);
  }

  private static JSONObject decode(String part)
  {
    try
    {
      return new JSONObject(new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8));
    }
    catch (RuntimeException e)
    {
      return new JSONObject();
    }
  }

  private final JSONObject header;
  private final JSONObject claims;
}
