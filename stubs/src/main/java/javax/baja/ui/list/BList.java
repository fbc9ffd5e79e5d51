// Stand-in for the host framework's desktop UI: a list of items with a selection and a controller.
package javax.baja.ui.list;

import java.util.ArrayList;
import java.util.List;

import javax.baja.ui.BWidget;

public class BList
  extends BWidget
{
  public BList()
  {
    setSelection(new ListSelection());
    setController(new ListController());
  }

  public void addItem(Object item) { items.add(item); }

  public void removeAllItems()
  {
    items.clear();
    selection.deselectAll();
  }

  public Object getItem(int index) { return items.get(index); }
  public int getItemCount() { return items.size(); }

  public ListSelection getSelection() { return selection; }

  public void setSelection(ListSelection selection)
  {
    this.selection = selection;
    selection.list = this;
  }

  public ListController getController() { return controller; }

  public void setController(ListController controller)
  {
    this.controller = controller;
    controller.list = this;
  }

  public boolean isMultipleSelection() { return multipleSelection; }
  public void setMultipleSelection(boolean multipleSelection) { this.multipleSelection = multipleSelection; }

  private final List<Object> items = new ArrayList<>();
  private ListSelection selection;
  private ListController controller;
  private boolean multipleSelection;
}
