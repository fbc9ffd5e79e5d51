package com.tridium.silk;

/**
 * A SOAP fault: the fault code says whose the error is, "Client" for a request that cannot be
 * answered as it stands, "Server" for a failure in answering it.
 */
public class Fault
  extends Exception
{
  public static final String CLIENT = "Client";
  public static final String SERVER = "Server";

  public Fault(String faultCode, String faultString)
  {
    super(faultString);
    this.faultCode = faultCode;
  }

  public String getFaultCode() { return faultCode; }

  private final String faultCode;
}
