// Stand-in for the host framework: helpers over station files.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class BajaFileUtil
{
  private BajaFileUtil() {}

  /** The file's text as UTF-8. */
  public static String readString(BIFile file)
    throws IOException
  {
    try (InputStream in = file.getInputStream())
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
