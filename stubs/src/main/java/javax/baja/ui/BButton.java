// Stand-in for the host framework's desktop UI: a button that invokes its command; its enabled
// state is the command's.
package javax.baja.ui;

import javax.baja.ui.enums.BButtonStyle;

public class BButton
  extends BWidget
{
  public BButton(Command command) { this.command = command; }

  public Command getCommand() { return command; }

  public boolean isEnabled() { return command.isEnabled(); }
  public void setEnabled(boolean enabled) { command.setEnabled(enabled); }

  public void setButtonStyle(BButtonStyle style) {}

  public String toString() { return command.getLabel(); }

  private final Command command;
}
