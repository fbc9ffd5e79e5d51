// Stand-in for the host framework: extracts an archive into a folder, dropping leading path
// components of each entry. Subclasses read the archive format (on commons-compress).
package com.tridium.util.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public abstract class ArchiveExtractor<T extends ArchiveExtractor<T>>
{
  public T setArchiveFile(File archiveFile)
  {
    this.archiveFile = archiveFile;
    return self();
  }

  public T setDestinationDir(File destinationDir)
  {
    this.destinationDir = destinationDir;
    return self();
  }

  public T setStripComponents(int stripComponents)
  {
    this.stripComponents = stripComponents;
    return self();
  }

  public abstract void extract()
    throws IOException;

  /**
   * Writes one entry under the destination: a folder, or a file from the stream, executable when
   * the mode says so. An entry with no path left after stripping is skipped; one that would leave
   * the destination throws.
   */
  protected void write(String entryName, boolean directory, int unixMode, InputStream in)
    throws IOException
  {
    String[] parts = entryName.replace('\\', '/').split("/+");
    int first = stripComponents + (parts.length > 0 && parts[0].isEmpty() ? 1 : 0);
    if (first >= parts.length) return;
    String path = String.join("/", java.util.Arrays.copyOfRange(parts, first, parts.length));
    File target = new File(destinationDir, path);
    if (!target.getCanonicalPath().startsWith(destinationDir.getCanonicalPath() + File.separator))
      throw new IOException("Entry " + entryName + " is outside " + destinationDir);
    if (directory)
    {
      Files.createDirectories(target.toPath());
      return;
    }
    Files.createDirectories(target.getParentFile().toPath());
    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    if ((unixMode & 0100) != 0) target.setExecutable(true);
  }

  @SuppressWarnings("unchecked")
  private T self()
  {
    return (T)this;
  }

  protected File archiveFile;
  protected File destinationDir;
  protected int stripComponents;
}
