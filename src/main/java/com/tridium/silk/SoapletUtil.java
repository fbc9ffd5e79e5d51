package com.tridium.silk;

import java.io.IOException;

import javax.baja.silk.SoapContext;
import javax.baja.web.WebOp;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * SoapletUtil serves a SOAP 1.1 web request with a Soaplet: it parses the posted envelope, passes
 * the element of its body to the soaplet, and writes the soaplet's response, or a fault, in an
 * envelope of its own.
 */
public final class SoapletUtil
{
  private SoapletUtil() {}

  public static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

  public static void service(WebOp op, Soaplet soaplet)
    throws Exception
  {
    XElem answer;
    try
    {
      SoapContext cx = new SoapContext(op, readRequest(op));
      soaplet.service(cx);
      answer = cx.getResponse();
      op.setStatus(200);
    }
    catch (Fault f)
    {
      answer = fault(op, f.getFaultCode(), f.getMessage());
    }
    catch (RuntimeException e)
    {
      answer = fault(op, Fault.SERVER, e.toString());
    }
    op.setContentType("text/xml; charset=utf-8");
    XElem body = new XElem("soap:Body");
    if (answer != null) body.addContent(answer);
    XElem envelope = new XElem("soap:Envelope").addAttr("xmlns:soap", ENVELOPE_NS).addContent(body);
    XWriter out = new XWriter(op.getOutputStream());
    out.prolog();
    envelope.write(out);
    out.flush();
  }

  /** The element in the body of the posted envelope. */
  private static XElem readRequest(WebOp op)
    throws Fault
  {
    if (!op.getMethod().equals("POST")) throw new Fault(Fault.CLIENT, "A SOAP request must be posted");
    XElem envelope;
    try
    {
      envelope = XParser.make(op.getInputStream()).parse();
    }
    catch (IOException | RuntimeException e)
    {
      throw new Fault(Fault.CLIENT, "Malformed request: " + e.getMessage());
    }
    XElem body = localName(envelope).equals("Envelope") ? child(envelope, "Body") : null;
    XElem[] request = body == null ? new XElem[0] : body.elems();
    if (request.length == 0) throw new Fault(Fault.CLIENT, "No SOAP envelope with a body element");
    return request[0];
  }

  private static XElem child(XElem parent, String localName)
  {
    for (XElem e : parent.elems()) if (localName(e).equals(localName)) return e;
    return null;
  }

  /** The element's name less its namespace prefix. */
  public static String localName(XElem e)
  {
    return e.name().substring(e.name().indexOf(':') + 1);
  }

  private static XElem fault(WebOp op, String code, String string)
  {
    op.setStatus(500);
    return new XElem("soap:Fault")
      .addContent(new XElem("faultcode").addText("soap:" + code))
      .addContent(new XElem("faultstring").addText(string));
  }
}
