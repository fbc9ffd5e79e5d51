// Stand-in for the host framework's desktop UI: a pane laying its widgets out in rows of a given
// number of columns.
package javax.baja.ui.pane;

import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;

public class BGridPane
  extends BWidget
{
  public BGridPane(int columnCount) {}

  public void setHalign(BHalign halign) {}
  public void setValign(BValign valign) {}
  public void setColumnGap(double gap) {}
  public void setRowGap(double gap) {}
}
