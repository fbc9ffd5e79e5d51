// Stand-in for the host framework: a dotted version number such as 4.15.0.12.
package com.tridium.util;

import java.util.Arrays;

public final class Version
  implements Comparable<Version>
{
  public static final Version ZERO = new Version("0");

  /** Parses the dotted numbers; any other text throws NumberFormatException. */
  public Version(String s)
  {
    parts = Arrays.stream(s.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
  }

  /** Compares part by part; a missing part counts as 0, so 4.1 equals 4.1.0. */
  @Override
  public int compareTo(Version o)
  {
    for (int i = 0; i < Math.max(parts.length, o.parts.length); i++)
    {
      int c = Integer.compare(part(i), o.part(i));
      if (c != 0) return c;
    }
    return 0;
  }

  /** The first two parts, as 4.15 for 4.15.0.12. */
  public String toMajorMinorString()
  {
    return part(0) + "." + part(1);
  }

  private int part(int i)
  {
    return i < parts.length ? parts[i] : 0;
  }

  private final int[] parts;
}
