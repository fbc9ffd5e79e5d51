// Stand-in for the host framework's graphics: a drawing surface that draws nothing.
package javax.baja.gx;

public class Graphics
{
  public void setBrush(BColor brush) {}
  public void fillRect(double x, double y, double w, double h) {}
  public void strokeRect(double x, double y, double w, double h) {}
  public void translate(double dx, double dy) {}
}
