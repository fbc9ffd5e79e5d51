package com.tridium.cloudLink.forge.msg;

import com.tridium.json.JSONObject;

/**
 * The identity service's RPK challenge: {"Challenge": the challenge bytes in Base64}.
 */
public class ForgeRpkChallengeReply
{
  /**
   * @throws com.tridium.json.JSONException when the body is not such an object.
   */
  public ForgeRpkChallengeReply(String body)
  {
    challenge = new JSONObject(body).getString(CHALLENGE);
  }

  /**
   * The challenge in Base64.
   */
  public String getRpkChallengeResponseString()
  {
    return challenge;
  }

  private final String challenge;

  private static final String CHALLENGE = "Challenge";
}
