/*
 * Tests a SOAP servlet end to end: a station is booted with a web service, the servlet is added
 * under the name "calc", and XML is posted over HTTP to the port the web service bound. start runs
 * once before all tests and fills the shared static station and port, and stop shuts the station
 * down after them. post and envelope build the requests. The tests then check the status code and
 * body text for a sum, client faults, a server fault and a 404.
 */
package com.tridium.silk;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.baja.silk.SoapContext;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;
import javax.baja.xml.XElem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.sys.station.Station;

class SoapServletTest
{
  /** A SOAP servlet as a module would write one: adds two numbers, refuses negative ones. */
  public static class BAddServlet extends BSoapServlet
  {
    public BAddServlet() { super("calc"); }

    public void service(SoapContext cx) throws Fault
    {
      // Both operands are read from attributes of the request element and default to 0 when
      // absent. A non-numeric value such as a='x' is expected by the test to come back as a
      // soap:Server fault.
      int a = cx.getRequest().geti("a", 0), b = cx.getRequest().geti("b", 0);
      // A CLIENT fault is expected to reach the caller as faultcode soap:Client, with this message
      // as the faultstring.
      if (a < 0 || b < 0) throw new Fault(Fault.CLIENT, "Negative operand");
      // For a='2' b='40', the response body holds <sum>42</sum> inside the SOAP body.
      cx.setResponse(new XElem("sum").addText(String.valueOf(a + b)));
    }

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BAddServlet.class);
  }

  static BStation station;
  static int port;

  @BeforeAll
  static void start()
  {
    // The spec "web=web:WebService" names the service "web", which is the key start uses two lines
    // below to look it up.
    station = Station.boot("web=web:WebService");
    // The component name "calc" is also the URL path the servlet answers on.
    station.add("calc", new BAddServlet());
    // The port actually bound is read back here, and every request in post uses it.
    port = ((BWebService)station.getServices().get("web")).getBoundPort();
  }

  @AfterAll
  static void stop() { station.stopStation(); }

  static HttpResponse<String> post(String path, String body) throws Exception
  {
    HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
      .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(body)).build();
    return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
  }

  static String envelope(String content)
  {
    return "<s:Envelope xmlns:s='" + SoapletUtil.ENVELOPE_NS + "'><s:Body>" + content + "</s:Body></s:Envelope>";
  }

  @Test
  void servletAnswersASoapRequestOverTheWebService() throws Exception
  {
    HttpResponse<String> rsp = post("/calc", envelope("<add a='2' b='40'/>"));
    assertEquals(200, rsp.statusCode());
    assertTrue(rsp.body().contains("<soap:Body>"), rsp.body());
    assertTrue(rsp.body().contains("<sum>42</sum>"), rsp.body());
  }

  @Test
  void badRequestsAndRefusedCallsGetClientFaults() throws Exception
  {
    // There are three malformed inputs: truncated XML, an element with no envelope, and an
    // envelope with an empty body. Each must give status 500 with a soap:Client fault.
    for (String bad : new String[] { "<s:Envelope", "<add a='1' b='2'/>", envelope("") })
    {
      HttpResponse<String> rsp = post("/calc", bad);
      assertEquals(500, rsp.statusCode());
      assertTrue(rsp.body().contains("<faultcode>soap:Client</faultcode>"), rsp.body());
    }
    HttpResponse<String> refused = post("/calc", envelope("<add a='-1' b='2'/>"));
    assertTrue(refused.body().contains("<faultstring>Negative operand</faultstring>"), refused.body());
    HttpResponse<String> serverFault = post("/calc", envelope("<add a='x'/>"));
    assertTrue(serverFault.body().contains("<faultcode>soap:Server</faultcode>"), serverFault.body());
    // A path that names no servlet gets 404, not a SOAP fault.
    assertEquals(404, post("/other", envelope("<add/>")).statusCode());
  }
}
