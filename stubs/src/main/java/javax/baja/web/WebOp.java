// Stand-in for the host framework: one web request to a servlet and the response it writes. The
// web service fills the request from HTTP and sends the response once the servlet returns.
package javax.baja.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class WebOp
{
  public WebOp(String method, String path, String contentType, byte[] body)
  {
    this.method = method;
    this.path = path;
    this.requestContentType = contentType;
    this.body = body;
  }

  public String getMethod() { return method; }
  public String getPath() { return path; }
  public String getRequestContentType() { return requestContentType; }
  public InputStream getInputStream() { return new ByteArrayInputStream(body); }

  public int getStatus() { return status; }
  public void setStatus(int status) { this.status = status; }
  public String getContentType() { return contentType; }
  public void setContentType(String contentType) { this.contentType = contentType; }
  public OutputStream getOutputStream() { return response; }
  public byte[] getResponseBytes() { return response.toByteArray(); }

  private final String method;
  private final String path;
  private final String requestContentType;
  private final byte[] body;
  private int status = 200;
  private String contentType = "text/plain; charset=utf-8";
  private final ByteArrayOutputStream response = new ByteArrayOutputStream();
}
