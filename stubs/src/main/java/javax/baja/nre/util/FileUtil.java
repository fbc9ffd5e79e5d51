// Stand-in for the host framework: file helpers.
package javax.baja.nre.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtil
{
  private FileUtil() {}

  /** The file's text as UTF-8. */
  public static String readString(File f)
    throws IOException
  {
    return Files.readString(f.toPath(), StandardCharsets.UTF_8);
  }
}
