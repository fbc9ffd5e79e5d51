package com.tridium.gradle.plugins.grunt.task;

import com.google.common.annotations.VisibleForTesting;
import com.tridium.gradle.plugins.grunt.GruntPlugin;
import com.tridium.gradle.plugins.niagara.util.NiagaraPlatform;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.SkipWhenEmpty;

/**
 * Task that verifies if an npm module is installed globally
 * or installs it otherwise.
 *
 * This is actually a specific case of the {@link NpmExecTask},
 * but we just want to run a shared command (global) in the environment.
 */
public class NpmGlobalInstallTask
  extends NpmExecTask
{
  private String moduleName;
  private NiagaraPlatform currentPlatform;

  public NpmGlobalInstallTask()
  {
    currentPlatform = NiagaraPlatform.getCurrent();

    onlyIf(task -> GruntPlugin.jsEnabled(task));

    // only run install if we cannot find the module on disk
    getOutputs().upToDateWhen(task -> getModuleDir().exists());
  }

  /**
   * Name of the module to be installed
   *
   * @return the module name
   */
  @Input
  @SkipWhenEmpty
  public String getModuleName()
  {
    // With @SkipWhenEmpty, a null or empty module name makes Gradle skip the task.
    return moduleName;
  }

  public void setModuleName(String moduleName)
  {
    this.moduleName = moduleName;
  }

  /**
   * The "npm home" is the absolute path that npm was installed to.
   * By default this is the "node" folder under the {@code niagara_dev_home} property.
   * It can be overridden using a property (ie. -Pnpm_home, or entry in gradle.properties).
   * <p>
   * This is used to locate the global node_modules folder
   *
   * @see {@link #getModuleDir()}
   */
  @Internal
  private String getNpmHome()
  {
    // The npm_home property wins. Otherwise the path is niagara_dev_home plus "node", e.g. C:\dev
    // gives C:\dev\node.
    if (getProject().hasProperty("npm_home"))
    {
      return getProject().property("npm_home").toString();
    }
    else
    {
      return String.format("%s%snode",
        getProject().property("niagara_dev_home").toString(),
        getCurrentPlatform().getFileSeparator());
    }
  }

  /**
   * @return The directory where global modules should be installed to
   */
  @Internal
  @VisibleForTesting
  File getModuleDir()
  {
    String moduleDir = "file:///" + getModuleDirInternal().replace('\\', '/');
    return getProject().file(moduleDir);
  }

  /**
   * @return string build of the global module path
   * @see {@link #getModuleDir()}
   */
  @Internal
  @VisibleForTesting
  String getModuleDirInternal()
  {
    final String
      fileSeparator = getCurrentPlatform().getFileSeparator();
    final StringBuilder
      sb = new StringBuilder();
    sb.append(getNpmHome());
    // On Linux global modules sit under lib/node_modules, e.g. <npm
    // home>/lib/node_modules/grunt-cli.
    if (getCurrentPlatform().isLinux())
      sb.append(fileSeparator).append("lib");
    sb.append(fileSeparator).append("node_modules");
    sb.append(fileSeparator).append(getModuleName());
    return sb.toString();
  }

  @Internal
  private NiagaraPlatform getCurrentPlatform()
  {
    return currentPlatform;
  }

  /**
   * Test override
   *
   * @param platform Desired local platform
   */
  @VisibleForTesting
  void setCurrentPlatform(NiagaraPlatform platform)
  {
    this.currentPlatform = platform;
  }

  /**
   * The arguments are always "install -g <module>", whatever command arguments were set on the
   * task.
   */
  @Override
  public List<String> getCommandArgs()
  {
    return Arrays.asList("install", "-g", getModuleName());
  }
}
