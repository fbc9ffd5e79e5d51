package com.tridium.cloudLink.forge.msg;

import com.tridium.json.JSONObject;

/**
 * The identity service's answer to a signed challenge: {"IdentityJwt": the system's identity token}.
 */
public class ForgeRpkResponseReply
{
  /**
   * @throws com.tridium.json.JSONException when the body is not such an object.
   */
  public ForgeRpkResponseReply(String body)
  {
    identityJwt = new JSONObject(body).getString(IDENTITY_JWT);
  }

  public String getIdentityJwt()
  {
    return identityJwt;
  }

  private final String identityJwt;

  private static final String IDENTITY_JWT = "IdentityJwt";
}
