// Stand-in for the host framework: a file on the station's disk.
package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.file.types.text.BJavascriptFile;
import javax.baja.sys.BObject;

public class BDataFile
  extends BObject
  implements BIFile
{
  /** The file object for a local file: a script for .js, a plain data file otherwise. */
  public static BIFile make(File f)
  {
    return f.getName().endsWith(".js") ? new BJavascriptFile(f) : new BDataFile(f);
  }

  protected BDataFile(File file) { this.file = file; }

  public File getLocalFile() { return file; }
  public String getFileName() { return file.getName(); }

  public String getExtension()
  {
    String n = file.getName();
    int dot = n.lastIndexOf('.');
    return dot < 0 ? "" : n.substring(dot + 1);
  }

  public InputStream getInputStream()
    throws IOException
  {
    return new FileInputStream(file);
  }

  public String toString() { return file.getPath(); }

  private final File file;
}
