// Stand-in for the host framework's desktop UI: handles the input events of a list.
package javax.baja.ui.list;

import javax.baja.ui.event.BFocusEvent;

public class ListController
{
  public BList getList() { return list; }

  public void focusGained(BFocusEvent event) {}

  BList list;
}
