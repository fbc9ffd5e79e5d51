// Stand-in for the host framework's desktop UI: the selected items of a list, by index. A change
// calls updateSelection.
package javax.baja.ui.list;

import java.util.TreeSet;

public class ListSelection
{
  public BList getList() { return list; }

  public int[] getItems() { return selected.stream().mapToInt(Integer::intValue).toArray(); }

  public void select(int index)
  {
    if (!list.isMultipleSelection()) selected.clear();
    selected.add(index);
    updateSelection();
  }

  public void deselectAll()
  {
    selected.clear();
    updateSelection();
  }

  protected void updateSelection() {}

  BList list;
  private final TreeSet<Integer> selected = new TreeSet<>();
}
