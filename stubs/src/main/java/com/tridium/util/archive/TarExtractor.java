// Stand-in for the host framework: extracts a tar archive, plain, gzip or bzip2 compressed
// (commons-compress); with compression "unknown" it is told from the file's first bytes.
package com.tridium.util.archive;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * With compression "unknown", a stream the factory does not recognise is read as plain tar; only
 * directory and regular-file entries are written, so links are skipped.
 */
public class TarExtractor
  extends ArchiveExtractor<TarExtractor>
{
  /** "none", "gz", "bzip2" or "unknown". */
  public TarExtractor setCompression(String compression)
  {
    this.compression = compression;
    return this;
  }

  @Override
  public void extract()
    throws IOException
  {
    try (InputStream file = new BufferedInputStream(Files.newInputStream(archiveFile.toPath()));
         TarArchiveInputStream tar = new TarArchiveInputStream(decompress(file)))
    {
      for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry())
      {
        if (entry.isDirectory() || entry.isFile())
          write(entry.getName(), entry.isDirectory(), entry.getMode(), tar);
      }
    }
  }

  private InputStream decompress(InputStream in)
    throws IOException
  {
    try
    {
      switch (compression)
      {
        case "none": return in;
        case "gz": return new CompressorStreamFactory().createCompressorInputStream(CompressorStreamFactory.GZIP, in);
        case "bzip2": return new CompressorStreamFactory().createCompressorInputStream(CompressorStreamFactory.BZIP2, in);
        case "unknown":
          try
          {
            return new CompressorStreamFactory().createCompressorInputStream(in);
          }
          catch (CompressorException notCompressed)
          {
            return in;
          }
        default: throw new IOException("Unknown compression " + compression);
      }
    }
    catch (CompressorException e)
    {
      throw new IOException(e);
    }
  }

  private String compression = "unknown";
}
