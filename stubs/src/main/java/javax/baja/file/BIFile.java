// Stand-in for the host framework: a file the station can reach through an ord.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.sys.BInterface;

public interface BIFile
  extends BInterface
{
  String getFileName();

  String getExtension();

  InputStream getInputStream() throws IOException;

  FilePath getFilePath();

  boolean isDirectory();

  BIFileStore getStore();
}
