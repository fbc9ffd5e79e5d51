package com.tridium.silk;

import javax.baja.silk.SoapContext;

/**
 * A Soaplet answers SOAP calls: it reads the request of the context and sets its response, or
 * throws a Fault.
 */
public interface Soaplet
{
  void service(SoapContext cx)
    throws Fault;
}
