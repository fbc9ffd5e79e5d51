/*
 * Base task that runs grunt in the project directory, is skipped when skipjs disables JavaScript,
 * and logs the Grunt task list before each run.
 */
package com.tridium.gradle.plugins.grunt.task;

import com.tridium.gradle.plugins.grunt.GruntPlugin;
import com.tridium.gradle.plugins.task.NiagaraEnvironmentAwareExec;

import java.util.stream.Collectors;

import org.gradle.api.logging.LogLevel;
import org.gradle.api.tasks.TaskAction;

public class GruntExecTask
  extends NiagaraEnvironmentAwareExec
{
  public GruntExecTask()
  {
    onlyIf(task -> GruntPlugin.jsEnabled(task));
    setCommand("grunt");
    setWorkingDir(getProject().getProjectDir());
    getLogging().captureStandardOutput(LogLevel.QUIET);
  }

  /**
   * The names become command arguments, e.g. tasks("babel") runs grunt with babel.
   */
  public void tasks(String...tasks)
  {
    commandArgs((Object[]) tasks);
  }

  @Override
  @TaskAction
  protected void exec()
  {
    getLogger().info("Running Grunt tasks: {}", getCommandArgs().stream().collect(Collectors.joining(" ")));
    super.exec();
    System.out.println();
  }
}
