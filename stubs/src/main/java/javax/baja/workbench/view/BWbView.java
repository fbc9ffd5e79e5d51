// Stand-in for the host framework's desktop UI: a view the workbench loads with a value (its
// agent target) and shows in a shell.
package javax.baja.workbench.view;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

public abstract class BWbView
  extends BWidget
{
  public void loadValue(BObject value)
    throws Exception
  {
    loadValue(value, Context.NULL);
  }

  public void loadValue(BObject value, Context cx)
    throws Exception
  {
    currentValue = value;
    currentContext = cx;
    doLoadValue(value, cx);
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
  }

  /** Called by the shell when the view is shown. */
  public void activated() {}

  /** Called by the shell when the view is closed or another takes its place. */
  public void deactivated() {}

  public BObject getCurrentValue() { return currentValue; }
  public Context getCurrentContext() { return currentContext; }

  /** The shell the view is shown in, or null while it is in none. */
  public BWbShell getWbShell() { return getShell() instanceof BWbShell s ? s : null; }

  public void setContent(BWidget content)
  {
    if (get("content") != null) remove("content");
    add("content", content);
  }

  /** The type's displayName from its module's lexicon, else its name made friendly. */
  public String getTypeDisplayName(Context cx)
  {
    String name = getType().getTypeName();
    return Lexicon.make(getType().getModule()).get(name + ".displayName", TextUtil.toFriendly(name));
  }

  private BObject currentValue;
  private Context currentContext = Context.NULL;
}
