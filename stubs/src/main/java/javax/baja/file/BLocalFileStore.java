// Stand-in for the host framework: the store of a file on the local disk.
package javax.baja.file;

import java.io.File;

import javax.baja.sys.BObject;

public class BLocalFileStore
  extends BObject
  implements BIFileStore
{
  public BLocalFileStore(File file) { this.file = file; }

  public File getLocalFile() { return file; }

  private final File file;
}
