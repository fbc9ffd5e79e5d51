// Stand-in for the host framework's desktop UI: a widget. Widgets form a tree of components and
// nothing is drawn: bounds and preferred sizes are plain numbers.
package javax.baja.ui;

import javax.baja.gx.Graphics;
import javax.baja.sys.BComponent;

public class BWidget
  extends BComponent
{
  /** The widget this one lies in, or null. */
  public BWidget getParentWidget() { return getParent() instanceof BWidget w ? w : null; }

  /** The outermost widget of the tree this one lies in. */
  public BWidget getShell()
  {
    BWidget w = this;
    while (w.getParentWidget() != null) w = w.getParentWidget();
    return w;
  }

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }

  public double getWidth() { return width; }
  public double getHeight() { return height; }

  public void setBounds(double x, double y, double width, double height)
  {
    this.width = width;
    this.height = height;
  }

  /** Nothing is measured: the preferred size stays as it is. */
  public void computePreferredSize() {}
  public double getPreferredWidth() { return preferredWidth; }
  public double getPreferredHeight() { return preferredHeight; }

  public void doLayout(BWidget[] kids) {}

  public void paint(Graphics g) {}

  private boolean enabled = true;
  private boolean visible = true;
  private double width, height, preferredWidth, preferredHeight;
}
