package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;

import java.net.URL;
import java.util.Map;

/**
 * Builds the POST of the RPK challenge request: the JSON body (system id and type) to the
 * identity service's challenge URL, with the given headers.
 */
public class ForgeRpkChallengeRequest implements IMessageBuilder
{
  public ForgeRpkChallengeRequest(String jsonBody, URL url, Map<String, ?> headers)
  {
    this.jsonBody = jsonBody;
    this.url = url;
    this.headers = headers;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, headers)
      .mimeType("application/json")
      .body(jsonBody)
      .build();
  }

  private final String jsonBody;
  private final URL url;
  private final Map<String, ?> headers;
}
