// Stand-in for the host framework's platform UI: shows a command's failure.
package com.tridium.platform.ui.util;

import javax.baja.ui.BDialog;
import javax.baja.ui.Command;

public final class CommandUtil
{
  private CommandUtil() {}

  public static void error(Command command, Throwable t)
  {
    BDialog.error(command.getOwner(), command.getLabel(), t.getMessage() != null ? t.getMessage() : t.toString(), t);
  }
}
