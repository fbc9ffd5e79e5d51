// Stand-in for the host framework's graphics: the four margins of a pane.
package javax.baja.gx;

public final class BInsets
{
  public static final BInsets DEFAULT = make(0, 0, 0, 0);

  public static BInsets make(double top, double right, double bottom, double left) { return new BInsets(top, right, bottom, left); }

  private BInsets(double top, double right, double bottom, double left)
  {
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.left = left;
  }

  public String toString() { return top + " " + right + " " + bottom + " " + left; }

  public final double top, right, bottom, left;
}
