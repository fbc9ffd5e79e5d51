// Stand-in for the host framework's desktop UI: a pane holding one widget inside a border and
// margins.
package javax.baja.ui.pane;

import javax.baja.gx.BInsets;
import javax.baja.ui.BBorder;
import javax.baja.ui.BWidget;

public class BBorderPane
  extends BWidget
{
  public BBorderPane(BWidget content, double top, double right, double bottom, double left)
  {
    this(content, BBorder.none, BInsets.make(top, right, bottom, left));
  }

  public BBorderPane(BWidget content, BBorder border, BInsets padding)
  {
    add("content", content);
  }
}
