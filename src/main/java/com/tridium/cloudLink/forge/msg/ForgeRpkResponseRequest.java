package com.tridium.cloudLink.forge.msg;

import java.net.URL;
import java.util.Map;

/**
 * Builds the POST of the RPK challenge response: the JSON body (system id and type, client random
 * and its signature) to the identity service's challenge response URL, with the given headers.
 */
public class ForgeRpkResponseRequest extends ForgeRpkChallengeRequest
{
  public ForgeRpkResponseRequest(String jsonBody, URL url, Map<String, ?> headers)
  {
    super(jsonBody, url, headers);
  }
}
