// Stand-in for the host framework's SOAP API: one SOAP call, the element in the request's body and
// the element its answer puts in the response's body.
package javax.baja.silk;

import javax.baja.web.WebOp;
import javax.baja.xml.XElem;

public class SoapContext
{
  public SoapContext(WebOp op, XElem request)
  {
    this.op = op;
    this.request = request;
  }

  public WebOp getWebOp() { return op; }
  public XElem getRequest() { return request; }
  public XElem getResponse() { return response; }
  public void setResponse(XElem response) { this.response = response; }

  private final WebOp op;
  private final XElem request;
  private XElem response;
}
