// Stand-in for the host framework's desktop UI: toggle commands of which one is selected.
package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;

public class ToggleCommandGroup<T extends ToggleCommand>
{
  public void add(T command)
  {
    commands.add(command);
    command.group = this;
    if (command.isSelected()) select(command);
  }

  public T getSelected()
  {
    for (T c : commands) if (c.isSelected()) return c;
    return null;
  }

  void select(ToggleCommand selected)
  {
    for (T c : commands) if (c != selected && c.isSelected()) c.setSelected(false);
  }

  private final List<T> commands = new ArrayList<>();
}
