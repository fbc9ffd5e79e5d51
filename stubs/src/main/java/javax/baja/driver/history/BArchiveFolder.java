// Stand-in for the host framework: a folder of history exports under a device's history
// extension; the folders made inside it are of its own type.
package javax.baja.driver.history;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

public class BArchiveFolder
  extends BComponent
  implements BIArchiveFolder
{
  public Type getArchiveFolderType() { return getType(); }
}
