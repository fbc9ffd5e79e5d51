// Stand-in for the host framework's desktop UI: the workbench window that holds the views and
// owns the dialogs its tools open.
package javax.baja.workbench;

import javax.baja.ui.BWidget;

public class BWbShell
  extends BWidget
{
}
