package com.tridium.gradle.plugins.task;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

/**
 * A task that writes the given input text to an output file. It also
 * performs incremental builds on the provided text.
 */
public class GenerateFileTask extends DefaultTask {
  public GenerateFileTask() {
    // Skipped when not overwriting and the output file already exists
    onlyIf((task) -> this.overwrite || !this.outputFile.isFile());
  }

  /**
   * @return The text to be written to the output file.
   */
  @Input
  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  /**
   * Optional. The default value for this property is false
   *
   * @return Whether an existing output file is overwritten.
   */
  @Input
  public boolean getOverwrite() {
    return overwrite;
  }

  public void setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
  }

  /**
   * @return The output file to which the text will be written to.
   */
  @OutputFile
  public File getOutputFile() {
    return outputFile;
  }

  public void setOutputFile(File outputFile) {
    this.outputFile = outputFile;
  }

  /*
   * Handles the writing of the text to the destination file
   * @throws IOException
   */
  @TaskAction
  void writeFile() throws IOException {
    // Create the file if it doesn't exist
    if (!outputFile.isFile()) {
      File parent = outputFile.getParentFile();
      if (!parent.isDirectory()) {
        parent.mkdirs();
      }

      outputFile.createNewFile();
    }

    // FileWriter truncates any existing content and uses the platform default charset.
    try (FileWriter w = new FileWriter(this.outputFile)) {
      w.write(this.text);
    }
  }

  private String text;
  private boolean overwrite = false;
  private File outputFile;
}
