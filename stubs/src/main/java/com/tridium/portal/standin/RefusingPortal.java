// Stand-in for the licence portal (a licence server, which can't be had): an HTTP server on
// loopback that refuses every request. Each answer holds one <error> naming the path it refuses;
// it never hands out a licence or a certificate.
package com.tridium.portal.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.baja.xml.XElem;
import javax.baja.xml.XWriter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class RefusingPortal
{
  private RefusingPortal() {}

  /** Starts the stand-in on the loopback port (0 picks a free one). */
  public static HttpServer start(int port)
    throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", RefusingPortal::refuse);
    server.start();
    return server;
  }

  private static void refuse(HttpExchange exchange)
    throws IOException
  {
    exchange.getRequestBody().readAllBytes();
    XElem resp = new XElem("resp");
    resp.addContent(new XElem("error").setAttr("msg", "The licence portal refuses " + exchange.getRequestURI().getPath()));
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=" + StandardCharsets.UTF_8.name());
    exchange.sendResponseHeaders(200, 0);
    try (OutputStream out = exchange.getResponseBody(); XWriter writer = new XWriter(out))
    {
      writer.prolog();
      resp.write(writer);
    }
  }

  /** Runs the stand-in on the port given (default 8765) until the process is stopped. */
  public static void main(String[] args)
    throws IOException
  {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("licence portal stand-in: http://127.0.0.1:" + server.getAddress().getPort());
  }
}
