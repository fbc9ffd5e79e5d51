// Stand-in for the host framework's desktop UI: a radio button; its selected state is shared with
// the toggle command set on it.
package javax.baja.ui;

public class BRadioButton
  extends BWidget
{
  public BRadioButton(String text, boolean selected)
  {
    this.text = text;
    this.selected = selected;
  }

  public String getText() { return text; }

  public boolean isSelected() { return command != null ? command.isSelected() : selected; }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
    if (command != null) command.setSelected(selected);
  }

  public void setCommand(ToggleCommand command, boolean useLabel, boolean useIcon)
  {
    this.command = command;
    command.setSelected(selected);
  }

  public String toString() { return text; }

  private final String text;
  private boolean selected;
  private ToggleCommand command;
}
