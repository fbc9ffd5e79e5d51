// Stand-in for the host framework's desktop UI: options a user keeps between sessions. None are
// saved on this host, so each type loads with its defaults.
package javax.baja.ui.options;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

public abstract class BUserOptions
  extends BComponent
{
  public static BUserOptions load(Type type) { return (BUserOptions)type.getInstance(); }
}
