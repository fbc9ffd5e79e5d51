package com.tridium.andoverAC256.messages;

/**
 * The answer of an Andover controller to a read of one point: its value as text and, when the
 * read asked for it, whether the point is enabled in the controller.
 */
public class AndoverDataResponse
{
  public AndoverDataResponse(String stringValue)
  {
    this(stringValue, null);
  }

  public AndoverDataResponse(String stringValue, Boolean enabled)
  {
    this.stringValue = stringValue;
    this.enabled = enabled;
  }

  public String getStringValue() { return stringValue; }

  /** The point's enable state in the controller, or null when the response does not carry it. */
  public Boolean getEnabled() { return enabled; }

  private final String stringValue;
  private final Boolean enabled;
}
