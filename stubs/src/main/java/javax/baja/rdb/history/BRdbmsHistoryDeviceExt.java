// Stand-in for the host framework: the history extension of a relational database device; it
// holds the export descriptors.
package javax.baja.rdb.history;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

public abstract class BRdbmsHistoryDeviceExt
  extends BComponent
{
  /** The type of the export descriptors made under this extension. */
  public abstract Type getExportDescriptorType();
}
