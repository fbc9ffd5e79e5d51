package com.tridium.portal.api;

/**
 * The licence portal answered a request with an error; the message is the portal's.
 */
public class PortalApiException
  extends Exception
{
  public PortalApiException(String msg)
  {
    super(msg);
  }
}
