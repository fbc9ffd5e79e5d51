/*
 * Wires Grunt and npm tasks into a Niagara module build. Applying it first checks the three
 * Niagara home properties. It then registers shared global-install tasks on the root project and
 * per-project tasks for local npm install, Grunt build, Grunt ci and cleanup. These are chained by
 * dependsOn: gruntCi needs gruntBuild, which needs npmLocalInstall and the root grunt-cli install.
 * When the niagara-module plugin is present, its jar tasks also wait on gruntBuild and package its
 * build/src and build/srcTest output.
 */
package com.tridium.gradle.plugins.grunt;

import com.tridium.gradle.plugins.grunt.task.GruntBuildTask;
import com.tridium.gradle.plugins.grunt.task.GruntExecTask;
import com.tridium.gradle.plugins.grunt.task.NpmGlobalInstallTask;
import com.tridium.gradle.plugins.grunt.task.NpmInstallTask;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.ConfigurableFileTree;
import org.gradle.api.file.CopySourceSpec;
import org.gradle.api.tasks.Delete;
import org.gradle.api.tasks.TaskContainer;

/**
 * Gradle plugin for working with Grunt builds inside Niagara modules.
 */
public class GruntPlugin
  implements Plugin<Project>
{
  /**
   * Checked before any task is created, so a missing one fails at configuration time.
   */
  private static final String[] REQUIRED_PROPERTIES =
    new String[]{
      "niagara_home",
      "niagara_dev_home",
      "niagara_user_home"
    };

  /**
   * Each entry gets a root task named '<name>GlobalInstall'; the list also fills the error message
   * for an unknown installer.
   */
  private static final String[] SUPPORTED_NPM_INSTALLERS = new String[]{ "npm-cache", "yarn" };

  @Override
  public void apply(Project project)
  {
    String stationLogLevel = System.getenv("NODE_TEST_STATION_LOG_LEVEL");

    for (String requiredProperty : REQUIRED_PROPERTIES)
    {
      if (!project.hasProperty(requiredProperty))
      {
        throw new GradleException(String.format("Required property %s not found on %s", requiredProperty, project.getName()));
      }
    }

    // Global install tasks live on the root project so subprojects share one of each, referenced
    // below by ':'-prefixed paths.
    TaskContainer rootProjectTasks = project.getRootProject().getTasks();

    for (String npmInstaller : SUPPORTED_NPM_INSTALLERS)
    {
      createGlobalInstallTask(rootProjectTasks, npmInstaller);
    }

    createGlobalInstallTask(rootProjectTasks, "grunt-cli");

    TaskContainer tasks = project.getTasks();

    NpmInstallTask npmLocalInstall = tasks.create("npmLocalInstall", NpmInstallTask.class, task ->
    {
      String npmInstaller;

      // Defaults to yarn; for example -PnpmInstaller=npm-cache selects another branch of the
      // switch below.
      if (project.hasProperty("npmInstaller"))
      {
        npmInstaller = project.property("npmInstaller").toString();
      }
      else
      {
        npmInstaller = "yarn";
      }

      task.setDescription("Ensure npm modules are installed locally with " + npmInstaller);
      task.setGroup("jstest");
      task.setCommand(npmInstaller);

      // Per checkProperty, -PnpmDebug with no value or any value but 'false' adds --verbose.
      boolean installerDebug = checkProperty(project, "npmDebug");

      switch (npmInstaller)
      {
        case "yarn":
          task.commandArgs("install", "--pure-lockfile", "--no-emoji");
          if (installerDebug) task.commandArgs("--verbose");
          task.dependsOn(":yarnGlobalInstall");
          break;

        case "npm":
          task.commandArgs("install", "--no-shrinkwrap");
          if (installerDebug) task.commandArgs("--verbose");
          break;

        case "npm-cache":
          task.commandArgs("install", "npm", "--no-shrinkwrap");
          if (installerDebug) task.commandArgs("--verbose");
          task.dependsOn(":npm-cacheGlobalInstall");
          break;

        // Thrown while the task is configured, so a misspelled installer stops the build before
        // any command runs.
        default:
          throw new GradleException(
            String.format("Unknown npm installer %s - choices are %s",
              npmInstaller,
              Arrays.stream(SUPPORTED_NPM_INSTALLERS).collect(Collectors.joining(", "))));
      }
    });

    GruntBuildTask gruntBuild = tasks.create("gruntBuild", GruntBuildTask.class, task ->
    {
      task.setGroup("grunt");
      task.setDescription("Grunt build for " + project.getName());
      task.dependsOn(":grunt-cliGlobalInstall", "npmLocalInstall");
      // Only these are declared inputs, so edits outside Gruntfile.js, package.json and src/rc do
      // not by themselves make gruntBuild out of date.
      task.setSrc(
        project.files(
          "Gruntfile.js",
          "package.json",
          project.fileTree("src/rc")));
    });

    GruntExecTask gruntCi = tasks.create("gruntCi", GruntExecTask.class, task ->
    {
      task.setGroup("grunt");
      task.setDescription("Run grunt ci for " + project.getName());
      task.commandArgs("ci",
        "--station-http-port=9088",
        "--station-https-port=9089",
        "--station-fox-port=9911");
      if (stationLogLevel != null) task.commandArgs("--station-log-level=" + stationLogLevel);
      task.commandArgs("--override-station-ports");
      task.dependsOn(gruntBuild);
      task.setIgnoreExitValue(true);
    }
    );

    // Removes only generated *.built.js and *.built.min.js files under src and srcTest.
    Delete cleanLegacyJs = tasks.create("cleanLegacyJs", Delete.class, task ->
    {
      ConfigurableFileTree src = project.fileTree("src");
      src.include("**/*.built.js", "**/*.built.min.js");
      ConfigurableFileTree srcTest = project.fileTree("srcTest");
      srcTest.include("**/*.built.js", "**/*.built.min.js");

      task.delete(src, srcTest);
    });

    Delete cleanNodeModules = tasks.create("cleanNodeModules", Delete.class, task ->
    {
      task.delete(project.file("node_modules"));
    });

    // Runs once the niagara-module plugin is applied, whether before or after this one, since jar
    // and moduleTestJar come from it.
    project.getPluginManager().withPlugin("com.tridium.niagara-module", appliedPlugin ->
    {
      // The cast assumes jar is a copy-style task; build/src is one of gruntBuild's output
      // directories.
      tasks.getByName("jar", task ->
      {
        task.dependsOn(gruntBuild);
        ((CopySourceSpec) task).from("build/src");
      });

      tasks.getByName("moduleTestJar", task ->
      {
        task.dependsOn(gruntBuild);
        ((CopySourceSpec) task).from("build/srcTest");
      });

      gruntCi.dependsOn("moduleTestJar");
    });
  }

  /**
   * Example: 'yarn' gives 'yarnGlobalInstall'; the lookup lets each later subproject reuse the
   * root task instead of creating it again.
   */
  private static void createGlobalInstallTask(TaskContainer rootProjectTasks, String moduleName)
  {
    String taskName = moduleName + "GlobalInstall";

    if (rootProjectTasks.findByName(taskName) == null)
    {
      rootProjectTasks.create(taskName, NpmGlobalInstallTask.class, task ->
      {
        task.setGroup("grunt");
        task.setDescription(String.format("Ensure npm module %s is installed globally", moduleName));
        task.setCommand("npm");
        task.setModuleName(moduleName);
        // Overrides the true set in NpmExecTask's constructor, so a global install's exit value is
        // not ignored.
        task.setIgnoreExitValue(false);
      });
    }
  }

  /**
   * Absent means enabled and any value but 'true' in any case keeps it enabled, yet an empty
   * value, such as bare -Pskipjs, disables JS.
   */
  public static boolean jsEnabled(Project project)
  {
    final Object
      skipjs = project.findProperty("skipjs");
    if (skipjs == null) return true;
    if (skipjs.toString().isEmpty()) return false;
    return !"true".equals(skipjs.toString().toLowerCase(Locale.ENGLISH));
  }

  /**
   * Absent or exactly 'false' gives false; an empty value or anything else, e.g. 'FALSE' or '0',
   * gives true.
   */
  private static boolean checkProperty(Project project, String property)
  {
    Object prop = project.findProperty(property);
    if (prop == null) return false;

    final String
      propValue = String.valueOf(prop);
    if (propValue.isEmpty()) return true;
    if ("false".equals(propValue)) return false;

    return true;
  }

  /**
   * Task overload used by the onlyIf predicates in the task classes.
   */
  public static boolean jsEnabled(Task task)
  {
    return jsEnabled(task.getProject());
  }
}
