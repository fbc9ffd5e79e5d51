// Stand-in for the host framework's platform UI: texts about licence changes.
package com.tridium.platform.ui.license;

import javax.baja.ui.BWidget;

import com.tridium.platform.license.IFileInfo;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.workbench.tools.BRequestLicenseTool;

public final class UiUtil
{
  private UiUtil() {}

  public static BWidget buildUpdateDescription(String message, IFileInfo[] adds, IFileInfo[] updates, IFileInfo[] removes)
  {
    return buildUpdateDescription(message, null, adds, updates, removes);
  }

  /** The message, the files added, updated and removed under their headings, then the footer. */
  public static BWidget buildUpdateDescription(String message, String footer, IFileInfo[] adds, IFileInfo[] updates, IFileInfo[] removes)
  {
    BIndentPane pane = new BIndentPane();
    pane.add(message);
    list(pane, "Added:", adds);
    list(pane, "Updated:", updates);
    list(pane, "Removed:", removes);
    if (footer != null) pane.add(footer);
    return pane;
  }

  private static void list(BIndentPane pane, String heading, IFileInfo[] files)
  {
    if (files.length == 0) return;
    pane.add(heading);
    pane.indent();
    for (IFileInfo f : files) pane.add(f.getInstalledFileName());
    pane.unindent();
  }

  public static void requestLicense(BWidget shell, String hostId)
  {
    BRequestLicenseTool.requestLicense(shell, hostId);
  }
}
