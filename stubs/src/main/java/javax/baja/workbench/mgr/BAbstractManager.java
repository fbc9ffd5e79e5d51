// Stand-in for the host framework's desktop UI: a view that lists the children of a component in
// a table, through its model.
package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.workbench.view.BWbView;

public abstract class BAbstractManager
  extends BWbView
{
  protected abstract MgrModel makeModel();

  public MgrModel getModel()
  {
    if (model == null) model = makeModel();
    return model;
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    getModel().load((BComponent)value);
  }

  private MgrModel model;
}
