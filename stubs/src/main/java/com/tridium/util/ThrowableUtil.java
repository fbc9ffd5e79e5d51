// Stand-in for the host framework: throwables as text.
package com.tridium.util;

public final class ThrowableUtil
{
  private ThrowableUtil() {}

  /** The throwable's text, then that of its causes, as many throwables as the depth. */
  public static String dumpToString(Throwable t, int depth)
  {
    StringBuilder s = new StringBuilder(String.valueOf(t));
    for (Throwable c = t.getCause(); c != null && --depth > 0; c = c.getCause())
    {
      s.append("\nCaused by: ").append(c);
    }
    return s.toString();
  }
}
