package com.tridium.gradle.plugins.task;

import com.tridium.util.archive.ArchiveExtractor;

import java.io.File;
import java.io.IOException;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.UncheckedIOException;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.SkipWhenEmpty;
import org.gradle.api.tasks.TaskAction;

/**
 * An abstract class designed to extract the contents of an archive file.
 *
 * Subclasses provide the archive extractor to be used.
 */
public abstract class AbstractExtractTask extends DefaultTask {

  protected AbstractExtractTask() {
  }

  /**
   * Returns the archive (e.g. a ZIP file) from which the contents
   * will be used to populate the specified destination directory.
   * @return Input archive file.
   */
  @InputFile
  @SkipWhenEmpty
  public File getArchiveFile() {
    // Null means no archive has been set. Other values are resolved against the project directory.
    if (archiveFile == null) {
      return null;
    } else {
      return getProject().file(archiveFile);
    }
  }
  public void setArchiveFile(Object archiveFile) {
    this.archiveFile = archiveFile;
  }

  /**
   * @return The number of components to strip from the file path
   * when unpacking to the appropriate destination folder.
   */
  @Input
  @Optional
  public int getStripComponents() {
    return this.stripComponents;
  }
  public void setStripComponents(int stripComponents) {
    this.stripComponents = stripComponents;
  }

  /**
   * @return The directory into which the archive is extracted.
   */
  @Internal
  public File getDestinationDir() {
    // Calling this getter creates the directory if it is missing, so the directory exists before
    // the extractor writes into it. A failed mkdirs aborts the task.
    File output = getProject().file(destinationDir);
    // Ensure the existence of this directory
    if (!output.exists()) {
      if (!output.mkdirs()) {
        throw new GradleException("Could not create directory: " + output.toString());
      }
    }
    return output;
  }
  public void setDestinationDir(Object destinationDir) {
    this.destinationDir = destinationDir;
  }

  /**
   * Creates the archive extractor.
   *
   * @return A new archive extractor ready to be configured
   * with this task's specifications.
   */
  protected abstract ArchiveExtractor<?> createArchiveExtractor();

  /**
   * The extraction of this module's {@link #getArchiveFile()} to
   * {@link #getDestinationDir()} occurs here.
   */
  @TaskAction
  public final void extract() {
    try {
      // A fresh extractor is built on every run. IOExceptions are rethrown unchecked so Gradle
      // reports them as a task failure.
      createArchiveExtractor()
        .setArchiveFile(getArchiveFile())
        .setDestinationDir(getDestinationDir())
        .setStripComponents(getStripComponents())
        .extract();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Members
  ///////////////////////////////////////////////////////////////////////////

  private Object archiveFile;
  /**
   * 0 keeps full entry paths. According to the getter's contract, 1 places an entry "a/b/c" at
   * "b/c".
   */
  private int stripComponents = 0;
  private Object destinationDir;
}
