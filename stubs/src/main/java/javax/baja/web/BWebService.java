// Stand-in for the host framework: the station's web server. It serves HTTP on the loopback
// address at httpPort (0 takes a free port) and hands each request to the running servlet of the
// station whose name is the first segment of the path; no servlet of that name answers 404.
package javax.baja.web;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BWebService
  extends BAbstractService
{
  public static final Property httpPort = newProperty(0, 0, null);

  public int getHttpPort() { return getInt(httpPort); }
  public void setHttpPort(int v) { setInt(httpPort, v, null); }

  /** The port the server listens on while it runs, else -1. */
  public int getBoundPort() { return server == null ? -1 : server.getAddress().getPort(); }

  public void serviceStarted()
    throws Exception
  {
    super.serviceStarted();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), getHttpPort()), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public void serviceStopped()
  {
    if (server != null) server.stop(0);
    server = null;
  }

  private void handle(HttpExchange x)
    throws IOException
  {
    String path = x.getRequestURI().getPath();
    String name = path.split("/").length > 1 ? path.split("/")[1] : "";
    WebOp op = new WebOp(x.getRequestMethod(), path, x.getRequestHeaders().getFirst("Content-Type"), x.getRequestBody().readAllBytes());
    BWebServlet servlet = find(Sys.getStation(), name);
    try
    {
      if (servlet == null) op.setStatus(404);
      else servlet.service(op);
    }
    catch (Exception e)
    {
      op.setStatus(500);
      op.getOutputStream().write(String.valueOf(e).getBytes());
    }
    byte[] body = op.getResponseBytes();
    x.getResponseHeaders().set("Content-Type", op.getContentType());
    x.sendResponseHeaders(op.getStatus(), body.length == 0 ? -1 : body.length);
    try (OutputStream out = x.getResponseBody()) { out.write(body); }
  }

  private static BWebServlet find(BComponent c, String name)
  {
    if (c instanceof BWebServlet s && c.isRunning() && s.getServletName().equals(name)) return s;
    for (BComponent kid : c.getChildren(BComponent.class))
    {
      BWebServlet s = find(kid, name);
      if (s != null) return s;
    }
    return null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebService.class);

  private HttpServer server;
}
