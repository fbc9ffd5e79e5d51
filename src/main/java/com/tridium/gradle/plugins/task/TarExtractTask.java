package com.tridium.gradle.plugins.task;

import com.tridium.util.archive.ArchiveExtractor;
import com.tridium.util.archive.TarExtractor;

import java.io.File;

import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.SkipWhenEmpty;
import org.gradle.api.tasks.bundling.Compression;

/**
 * @see org.gradle.api.tasks.bundling.AbstractArchiveTask
 * @see org.gradle.api.tasks.bundling.Tar
 */
public class TarExtractTask extends AbstractExtractTask
{
  /**
   * @return configuration of the tar archive file.
   * @see org.gradle.api.tasks.bundling.AbstractArchiveTask#getArchivePath
   * @see org.gradle.api.tasks.bundling.AbstractArchiveTask#setArchivePath
   * @see org.gradle.api.tasks.bundling.AbstractArchiveTask#from
   */
  @InputFile
  @SkipWhenEmpty
  public File getTarFile()
  {
    // Because of @SkipWhenEmpty, Gradle skips the task when this input holds no file.
    return getArchiveFile();
  }

  /**
   * Configures the tar archive file.
   *
   * @param tarFile object that can be coerced into a {@link File}
   * @see org.gradle.api.Project#file(Object)
   * @see org.gradle.api.tasks.bundling.AbstractArchiveTask#setArchivePath
   * @see org.gradle.api.tasks.bundling.AbstractArchiveTask#from
   */
  public void setTarFile(Object tarFile)
  {
    setArchiveFile(tarFile);
  }

  /**
   * @return configuration of the compression mechanism
   * @see org.gradle.api.tasks.bundling.Tar#getCompression
   * @see org.gradle.api.tasks.bundling.Compression
   */
  @Input
  @Optional
  public Compression getCompression()
  {
    return compression;
  }

  /**
   * Configures the compression mechanism.
   *
   * @param compression compression configuration
   * @see org.gradle.api.tasks.bundling.Tar#getCompression
   * @see org.gradle.api.tasks.bundling.Compression
   */
  public void setCompression(Compression compression)
  {
    this.compression = compression;
  }

  @Override
  protected ArchiveExtractor<?> createArchiveExtractor()
  {
    // A null compression reaches the extractor as "unknown" and is not rejected.
    return new TarExtractor().setCompression(mapCompressionToCompression(getCompression()));
  }

  /**
   * Translates the Gradle Compression constant into the extractor's name: NONE to "none", GZIP to
   * "gz", BZIP2 to "bzip2". Null and any constant not listed here give "unknown".
   */
  private static String mapCompressionToCompression(Compression compression)
  {
    if (compression == null)
    {
      return "unknown";
    }

    switch (compression)
    {
      case NONE:
        return "none";
      case GZIP:
        return "gz";
      case BZIP2:
        return "bzip2";
      default:
        return "unknown";
    }
  }


  private Compression compression = null;
}
