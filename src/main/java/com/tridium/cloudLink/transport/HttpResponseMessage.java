package com.tridium.cloudLink.transport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The response to an HTTP request. The body is read when the response is made, from a copy, so the
 * response itself stays readable; closing this message closes the response.
 */
public class HttpResponseMessage
  implements IMessage, IMessageResponse, AutoCloseable
{
  public HttpResponseMessage(Response response)
    throws IOException
  {
    this.response = response;
    this.statusCode = response.code();
    this.headers = response.headers().toMultimap();
    ResponseBody copy = response.peekBody(Long.MAX_VALUE);
    this.body = copy.bytes();
  }

  public int getStatusCode() { return statusCode; }

  /**
   * The headers by lower-case name.
   */
  public Map<String, List<String>> getHeaders() { return headers; }

  public String getBodyAsString() { return new String(body, StandardCharsets.UTF_8); }

  @Override
  public int getLength() { return body.length; }

  @Override
  public byte[] getPayload() { return body; }

  @Override
  public Map<String, Object> getMetadata() { return new HashMap<>(headers); }

  @Override
  public void close()
  {
    response.close();
  }

  private final Response response;
  private final int statusCode;
  private final Map<String, List<String>> headers;
  private final byte[] body;
}
