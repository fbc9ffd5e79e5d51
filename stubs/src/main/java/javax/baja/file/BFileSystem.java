// Stand-in for the host framework: a file space on a disk. INSTANCE is this host's, whose home is
// the framework home (Nre.getNiagaraHome()); a remote host's space has the home it is given.
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;

import com.tridium.sys.Nre;

public class BFileSystem
  extends BObject
{
  public static final BFileSystem INSTANCE = new BFileSystem(null);

  public BFileSystem(File home) { this.home = home; }

  /** The local file the path names. */
  public File getLocalFile(FilePath path)
  {
    String body = path.getBody();
    if (body.startsWith("!")) return new File(home == null ? Nre.getNiagaraHome() : home, body.substring(1));
    if (body.startsWith("^")) return new File(Sys.getStationHome(), body.substring(1));
    return new File(body);
  }

  public BIFile getSysHome() { return findFile(new FilePath("!")); }

  /** The file at the path, or null when there is none. */
  public BIFile findFile(FilePath path)
  {
    File f = getLocalFile(path);
    return f.exists() ? BDataFile.make(f, path) : null;
  }

  /** The file at the path; a missing one is made empty, with its folders. */
  public BIFile makeFile(FilePath path)
    throws IOException
  {
    File f = getLocalFile(path);
    f.getParentFile().mkdirs();
    if (!f.createNewFile() && !f.isFile()) throw new IOException("Not a file: " + path);
    return BDataFile.make(f, path);
  }

  /** The files in the folder at the path, by name; none when there is no such folder. */
  public BIFile[] listFiles(FilePath dir)
  {
    List<BIFile> list = new ArrayList<>();
    String[] names = getLocalFile(dir).list();
    if (names != null)
    {
      Arrays.sort(names);
      for (String n : names) list.add(findFile(dir.merge(n)));
    }
    return list.toArray(new BIFile[0]);
  }

  private final File home;
}
