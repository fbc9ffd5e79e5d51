package com.tridium.azureUtils;

/**
 * An Azure SAS token or its parameters could not be made, stored or loaded.
 */
public class AzureSasException
  extends Exception
{
  public AzureSasException(String message)
  {
    super(message);
  }

  public AzureSasException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
