// Stand-in for the host framework: extracts a zip archive (commons-compress).
package com.tridium.util.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Writes each entry in stored order, taking the executable bit from its Unix mode.
 */
public class ZipExtractor
  extends ArchiveExtractor<ZipExtractor>
{
  @Override
  public void extract()
    throws IOException
  {
    try (ZipFile zip = ZipFile.builder().setFile(archiveFile).get())
    {
      for (Enumeration<ZipArchiveEntry> e = zip.getEntries(); e.hasMoreElements(); )
      {
        ZipArchiveEntry entry = e.nextElement();
        try (InputStream in = zip.getInputStream(entry))
        {
          write(entry.getName(), entry.isDirectory(), entry.getUnixMode(), in);
        }
      }
    }
  }
}
