// Stand-in for the host framework's desktop UI: the model of a history export manager.
package javax.baja.driver.ui.history;

import javax.baja.workbench.mgr.MgrModel;

public class ExportModel
  extends MgrModel
{
  public ExportModel(BHistoryExportManager manager) { super(manager); }

  public BHistoryExportManager getManager() { return (BHistoryExportManager)super.getManager(); }
}
