// Stand-in for the host framework's graphics: an image named by its ord (never loaded: nothing is drawn).
package javax.baja.gx;

public final class BImage
{
  public static BImage make(String ord) { return new BImage(ord); }

  private BImage(String ord) { this.ord = ord; }

  public String toString() { return ord; }

  private final String ord;
}
