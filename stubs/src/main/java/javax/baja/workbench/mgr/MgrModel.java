// Stand-in for the host framework's desktop UI: the rows of a manager view, the children of the
// loaded component whose type is one of the include types, and the types it offers to create.
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class MgrModel
{
  public MgrModel(BAbstractManager manager) { this.manager = manager; }

  public BAbstractManager getManager() { return manager; }

  public Type[] getIncludeTypes() { return new Type[] { Sys.loadType(BComponent.class) }; }

  public MgrTypeInfo[] getNewTypes() { return new MgrTypeInfo[0]; }

  public void load(BComponent target)
  {
    rows.clear();
    for (BComponent kid : target.getChildren(BComponent.class))
    {
      for (Type t : getIncludeTypes())
      {
        if (kid.getType().is(t)) { rows.add(kid); break; }
      }
    }
  }

  public BComponent[] getRows() { return rows.toArray(new BComponent[0]); }

  private final BAbstractManager manager;
  private final List<BComponent> rows = new ArrayList<>();
}
