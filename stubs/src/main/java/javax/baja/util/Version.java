// Stand-in for the host framework: a dotted version number such as 4.1.2.
package javax.baja.util;

public final class Version
{
  public Version(String s)
  {
    for (String part : s.split("\\.")) Integer.parseInt(part);
    this.s = s;
  }

  public boolean equals(Object o) { return o instanceof Version v && v.s.equals(s); }
  public int hashCode() { return s.hashCode(); }
  public String toString() { return s; }

  private final String s;
}
