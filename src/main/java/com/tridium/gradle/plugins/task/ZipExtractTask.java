/*
 * Supplies a zip extractor to the shared extract task and exposes its destination directory as the
 * task output.
 */
package com.tridium.gradle.plugins.task;

import com.tridium.util.archive.ArchiveExtractor;
import com.tridium.util.archive.ZipExtractor;

import java.io.File;

import org.gradle.api.tasks.OutputDirectory;

/**
 * @see org.gradle.api.tasks.bundling.Zip
 */
public class ZipExtractTask extends AbstractExtractTask
{

  @Override
  protected ArchiveExtractor<?> createArchiveExtractor()
  {
    return new ZipExtractor();
  }

  /**
   * Marks the destination directory as the output that Gradle tracks.
   */
  @OutputDirectory
  public File getOutputDirectory()
  {
    return getDestinationDir();
  }
}
