// Stand-in for the host framework's graphics: a colour with red, green, blue and alpha.
package javax.baja.gx;

public final class BColor
{
  public static final BColor black = make(0, 0, 0, 255);

  public static BColor make(int r, int g, int b, int a) { return new BColor((a << 24) | (r << 16) | (g << 8) | b); }

  private BColor(int argb) { this.argb = argb; }

  public boolean equals(Object o) { return o instanceof BColor c && c.argb == argb; }
  public int hashCode() { return argb; }
  public String toString() { return String.format("#%08x", argb); }

  private final int argb;
}
