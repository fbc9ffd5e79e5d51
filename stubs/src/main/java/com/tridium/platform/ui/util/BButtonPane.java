// Stand-in for the host framework's platform UI: a row of buttons, one per command.
package com.tridium.platform.ui.util;

import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;

public class BButtonPane
  extends BWidget
{
  public void add(Command command) { add(null, new BButton(command)); }

  public void setUniformColumnWidth(boolean uniform) {}
}
