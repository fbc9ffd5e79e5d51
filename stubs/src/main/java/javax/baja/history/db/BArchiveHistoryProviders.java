// Stand-in for the host framework: the folder of the history service's archive history providers.
package javax.baja.history.db;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BArchiveHistoryProviders
  extends BComponent
{
  public boolean isChildLegal(BComponent child) { return child instanceof BArchiveHistoryProvider; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BArchiveHistoryProviders.class);
}
