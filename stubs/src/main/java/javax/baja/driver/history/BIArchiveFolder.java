// Stand-in for the host framework: a folder that groups history imports or exports.
package javax.baja.driver.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Type;

public interface BIArchiveFolder
  extends BInterface
{
  /** The type of the folders made inside this one. */
  Type getArchiveFolderType();
}
