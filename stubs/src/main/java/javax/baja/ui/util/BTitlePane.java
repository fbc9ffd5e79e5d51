// Stand-in for the host framework's desktop UI: a pane with a title above its content.
package javax.baja.ui.util;

import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;

public class BTitlePane
  extends BWidget
{
  public BTitlePane(String title, BWidget content)
  {
    add("title", new BLabel(title));
    add("content", content);
  }
}
