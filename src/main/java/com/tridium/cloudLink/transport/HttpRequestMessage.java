/*
 * Describes one HTTP request for the HTTP transport. Its Builder takes the method, URL and
 * headers, and then any of the four body forms, which build() copies into the message. The message
 * gives each body form separately. getLength() and getPayload() pick among them by precedence:
 * getLength() prefers bytes over a file, and getPayload() prefers the stream writer over bytes.
 */
package com.tridium.cloudLink.transport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * An HTTP request for the HTTP transport. The body is one of bytes, a stream writer called when the
 * request goes out, or a file sent as a multipart upload; a request without a body has none.
 */
public class HttpRequestMessage
  implements IMessage
{
  public enum Method { GET, POST, PUT, PATCH, DELETE }

  private HttpRequestMessage(Builder builder)
  {
    this.method = builder.method;
    this.url = builder.url;
    this.headers = builder.headers;
    this.body = builder.body;
    this.bodyStream = builder.bodyStream;
    this.file = builder.file;
    this.mimeType = builder.mimeType;
    this.certAlias = builder.certAlias;
  }

  public Method getMethod() { return method; }

  public String getUrl() { return url.toString(); }

  public Map<String, Object> getRequestHeaders() { return headers; }

  /**
   * True if any body form was set, even an empty byte array.
   */
  public boolean hasBody() { return body != null || bodyStream != null || file != null; }

  public boolean isBodyStreamed() { return bodyStream != null; }

  public boolean isFileUpload() { return file != null; }

  public byte[] getBody() { return body; }

  public Consumer<OutputStream> getBodyStream() { return bodyStream; }

  public File getFileToUpload() { return file; }

  public String getMimeType() { return mimeType; }

  /**
   * The alias of the client certificate the request is sent with; empty for the default.
   */
  public Optional<String> getCertificateAlias() { return Optional.ofNullable(certAlias); }

  @Override
  public int getLength()
  {
    // Bytes count by length, else the file's size capped at Integer.MAX_VALUE, so a 3 GB file
    // gives 2147483647; a body that is only streamed counts as 0.
    if (body != null)
    {
      return body.length;
    }
    return file != null ? (int)Math.min(file.length(), Integer.MAX_VALUE) : 0;
  }

  /**
   * The body as bytes; a streamed body is written out to give them.
   */
  @Override
  public byte[] getPayload()
  {
    // Each call runs the writer again into a new buffer; with no stream and no bytes, as for a
    // file upload, the result is an empty array.
    if (bodyStream != null)
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      bodyStream.accept(out);
      return out.toByteArray();
    }
    return body != null ? body : new byte[0];
  }

  @Override
  public Map<String, Object> getMetadata() { return headers; }

  public static class Builder
  {
    public Builder(Method method, URL url, Map<String, ?> headers)
    {
      this.method = method;
      this.url = url;
      // Headers are copied into an unmodifiable map, so later changes to the caller's map don't
      // reach the request; null gives an empty map.
      this.headers = headers == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(headers));
    }

    public Builder body(String body)
    {
      // Strings are encoded as UTF-8.
      return body(body.getBytes(StandardCharsets.UTF_8));
    }

    public Builder body(byte[] body)
    {
      this.body = body;
      return this;
    }

    public Builder body(Consumer<OutputStream> bodyStream)
    {
      this.bodyStream = bodyStream;
      return this;
    }

    public Builder body(File file)
    {
      this.file = file;
      return this;
    }

    public Builder mimeType(String mimeType)
    {
      this.mimeType = mimeType;
      return this;
    }

    public Builder certAlias(String certAlias)
    {
      this.certAlias = certAlias;
      return this;
    }

    public HttpRequestMessage build()
    {
      return new HttpRequestMessage(this);
    }

    private final Method method;
    private final URL url;
    private final Map<String, Object> headers;
    private byte[] body;
    private Consumer<OutputStream> bodyStream;
    private File file;
    /**
     * Used when mimeType() is never called.
     */
    private String mimeType = "application/octet-stream";
    private String certAlias;
  }

  private final Method method;
  private final URL url;
  private final Map<String, Object> headers;
  private final byte[] body;
  private final Consumer<OutputStream> bodyStream;
  private final File file;
  private final String mimeType;
  private final String certAlias;
}
