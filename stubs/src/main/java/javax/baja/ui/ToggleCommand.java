// Stand-in for the host framework's desktop UI: a command with a selected state; within a group
// one is selected at a time.
package javax.baja.ui;

public class ToggleCommand
  extends Command
{
  public ToggleCommand(BWidget owner, String label) { super(owner, label); }

  public boolean isSelected() { return selected; }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
    if (selected && group != null) group.select(this);
  }

  ToggleCommandGroup<?> group;
  private boolean selected;
}
