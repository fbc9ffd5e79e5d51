// Stand-in for the host framework's platform UI: binds commands to a list, each enabled by its
// policy from the list's selection, through the support where one is set.
package com.tridium.platform.ui.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.ui.BWidget;
import javax.baja.ui.Command;

public class CommandBindings
{
  public interface Support
  {
    void setBoundCommandEnabled(Command command, boolean bindingBasedState);
  }

  public void addCommand(Command command, BCommandEnablePolicy policy) { commands.put(command, policy); }

  public void setDoubleClickCommand(Command command) { doubleClickCommand = command; }

  public void setSupport(Support support) { this.support = support; }

  public static class ListController
    extends javax.baja.ui.list.ListController
  {
    public ListController(CommandBindings bindings) {}

    /** The widget the clipboard commands act on. */
    public void setTransferWidget(BWidget widget) { transferWidget = widget; }

    private BWidget transferWidget;
  }

  public static class ListSelection
    extends javax.baja.ui.list.ListSelection
  {
    public ListSelection(CommandBindings bindings) { this.bindings = bindings; }

    public void setCommandEnabledStates()
    {
      int count = getItems().length;
      for (Map.Entry<Command, BCommandEnablePolicy> e : bindings.commands.entrySet())
      {
        boolean state = e.getValue().isEnabled(count);
        if (bindings.support != null) bindings.support.setBoundCommandEnabled(e.getKey(), state);
        else e.getKey().setEnabled(state);
      }
    }

    protected void updateSelection() { setCommandEnabledStates(); }

    private final CommandBindings bindings;
  }

  private final Map<Command, BCommandEnablePolicy> commands = new LinkedHashMap<>();
  private Command doubleClickCommand;
  private Support support;
}
