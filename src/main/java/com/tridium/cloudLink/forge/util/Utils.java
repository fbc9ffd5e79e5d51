package com.tridium.cloudLink.forge.util;

import com.tridium.cloudLink.forge.ForgeConstants;

import java.util.Map;
import java.util.stream.Collectors;

import javax.baja.sys.BNumber;
import javax.baja.sys.BValue;

/**
 * Text forms of message headers and point values for the Forge platform.
 */
public final class Utils
{
  private Utils() {}

  /**
   * The headers as "name=value" pairs, separated by commas, for the message logs.
   */
  public static String makeHeaderString(Map<String, Object> headers)
  {
    return headers.entrySet().stream()
      .map(e -> e.getKey() + '=' + e.getValue())
      .collect(Collectors.joining(", ", "{", "}"));
  }

  /**
   * A point value as the cloud reads it: numbers that are not finite as Infinity, -Infinity or NaN,
   * anything else as its text.
   */
  public static String getStringValue(BValue value)
  {
    if (value instanceof BNumber)
    {
      double d = ((BNumber)value).getNumeric();
      if (Double.isNaN(d))
      {
        return ForgeConstants.NAN;
      }
      if (Double.isInfinite(d))
      {
        return d > 0 ? ForgeConstants.POSITIVE_INFINITY : ForgeConstants.NEGATIVE_INFINITY;
      }
    }
    return String.valueOf(value);
  }
}
