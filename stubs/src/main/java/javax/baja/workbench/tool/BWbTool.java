// Stand-in for the host framework's desktop UI: a tool the workbench lists and invokes on its
// shell.
package javax.baja.workbench.tool;

import javax.baja.sys.BComponent;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;

public abstract class BWbTool
  extends BComponent
{
  public abstract CommandArtifact invoke(BWbShell shell)
    throws Exception;
}
