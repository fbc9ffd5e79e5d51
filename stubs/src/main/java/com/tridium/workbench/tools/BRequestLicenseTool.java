// Stand-in for the host framework's workbench: the tool that asks the vendor for a licence. The
// vendor's licence service can't be had: the tool only tells the user what to send.
package com.tridium.workbench.tools;

import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

public class BRequestLicenseTool
  extends BWbTool
{
  public CommandArtifact invoke(BWbShell shell)
  {
    requestLicense(shell, Sys.getHostId());
    return null;
  }

  public static void requestLicense(BWidget owner, String hostId)
  {
    BDialog.message(owner, "Request License", "Ask your vendor for a license for host id " + hostId + ".");
  }
}
