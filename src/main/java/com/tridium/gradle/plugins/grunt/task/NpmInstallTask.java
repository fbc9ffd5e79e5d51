package com.tridium.gradle.plugins.grunt.task;

import java.io.File;

import org.gradle.api.tasks.InputFile;

/**
 * Task that installs any local npm modules for this project
 * When possible, the task state is cached between executions
 * unless the state of the {@code package.json} file changes
 */
public class NpmInstallTask
  extends NpmExecTask
{
  /**
   * Both paths are fixed from the project directory when the task is constructed.
   */
  private File packageJson;
  private File nodeModulesDir;

  public NpmInstallTask()
  {
    packageJson = getProject().file("package.json");
    nodeModulesDir = getProject().file("node_modules");
    // The task counts as up to date only while node_modules exists and package.json is unchanged.
    // Deleting node_modules, e.g. with cleanNodeModules, forces a reinstall.
    getOutputs().upToDateWhen(task -> nodeModulesDir.exists());
  }

  /**
   * Get the location for my local npm "package.json"
   *
   * @return the project's package.json file
   */
  @InputFile
  public File getPackageJson()
  {
    return packageJson;
  }
}
