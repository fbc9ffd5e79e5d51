// Stand-in for the host framework: the extension of a point that records its values into the
// history its config names.
package javax.baja.history.ext;

import javax.baja.history.BHistoryConfig;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryExt
  extends BComponent
{
  public static final Property historyConfig = newProperty(0, new BHistoryConfig(), null);

  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig)get(historyConfig); }
  public void setHistoryConfig(BHistoryConfig v) { set(historyConfig, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryExt.class);
}
