/*
 * Grunt run whose up-to-date state follows its source files and the build/src and build/srcTest
 * directories it writes, which the plugin packages into jars.
 */
package com.tridium.gradle.plugins.grunt.task;

import com.tridium.gradle.plugins.task.InterpreterExecTask;

import java.io.File;

import org.gradle.api.file.FileCollection;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectories;

/**
 * Task that validates inputs and outputs for a grunt build
 */
public class GruntBuildTask
  extends GruntExecTask
{
  private FileCollection src;

  public GruntBuildTask()
  {
    // Skipped unless Grunt task names were given, since the plugin configures none; both this and
    // GruntExecTask's skipjs check must pass.
    onlyIf(task ->
    {
      boolean hasTasks = !((InterpreterExecTask) task).getCommandArgs().isEmpty();

      if(!hasTasks)
      {
        task.getLogger().info("No grunt tasks specified: gruntBuild { tasks 'your', 'grunt', 'tasks', 'here' }");
      }

      return hasTasks;
    });
  }

  @InputFiles
  @Optional
  public FileCollection getSrc()
  {
    return src;
  }

  public void setSrc(FileCollection src)
  {
    this.src = src;
  }

  @OutputDirectories
  public FileCollection getOutputDirs()
  {
    return getProject().files(
      new File(getProject().getBuildDir(), "src"),
      new File(getProject().getBuildDir(), "srcTest"));
  }
}
