package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;

import java.net.URL;
import java.util.Map;

/**
 * Builds the GET of the system's connections, with the headers given (the identity token as bearer
 * authorization).
 */
public class ForgeSystemConnectionsRequest implements IMessageBuilder
{
  public ForgeSystemConnectionsRequest(URL url, Map<String, Object> headers)
  {
    this.url = url;
    this.headers = headers;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.GET, url, headers).build();
  }

  private final URL url;
  private final Map<String, Object> headers;
}
