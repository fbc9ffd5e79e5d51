// Stand-in for the host framework: a file on the station's disk.
package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.file.types.text.BJavascriptFile;
import javax.baja.sys.BObject;

import com.tridium.platform.license.BLicenseArchiveFile;

public class BDataFile
  extends BObject
  implements BIFile
{
  /** The file object for a local file: a script for .js, a licence archive for .lar, a plain data file otherwise. */
  public static BIFile make(File f)
  {
    return make(f, new FilePath(f.getPath()));
  }

  /** The file object for a local file at a path of its file space. */
  public static BIFile make(File f, FilePath path)
  {
    String n = f.getName();
    BDataFile file = n.endsWith(".js") ? new BJavascriptFile(f) : n.endsWith(".lar") ? new BLicenseArchiveFile(f) : new BDataFile(f);
    file.path = path;
    return file;
  }

  protected BDataFile(File file) { this.file = file; }

  public File getLocalFile() { return file; }
  public FilePath getFilePath() { return path; }
  public boolean isDirectory() { return file.isDirectory(); }
  public BIFileStore getStore() { return new BLocalFileStore(file); }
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
  private FilePath path;
}
