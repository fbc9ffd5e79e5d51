package com.tridium.cloudLink.auth;

/**
 * Authentication of the system with the cloud failed, with the HTTP status the identity service
 * answered, or for another cause.
 */
public class SystemAuthenticationException extends Exception
{
  public SystemAuthenticationException(int statusCode)
  {
    super("Authentication failed with HTTP status " + statusCode);
    this.statusCode = statusCode;
  }

  public SystemAuthenticationException(String message)
  {
    this(message, null);
  }

  public SystemAuthenticationException(String message, Throwable cause)
  {
    super(message, cause);
    this.statusCode = 0;
  }

  /**
   * The HTTP status, or 0 when the failure was not an HTTP answer.
   */
  public int getStatusCode()
  {
    return statusCode;
  }

  private final int statusCode;
}
