// Stand-in for the host framework's desktop UI: the manager view of a device's history exports.
package javax.baja.driver.ui.history;

import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrModel;

public abstract class BHistoryExportManager
  extends BAbstractManager
{
  protected abstract ExportModel makeExportModel();

  protected MgrModel makeModel() { return makeExportModel(); }
}
