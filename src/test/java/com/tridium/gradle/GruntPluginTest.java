/*
 * Applies the Grunt plugin to in-process Gradle projects. The first case writes a small npm
 * package and Gruntfile, sets the four extra properties the plugin reads, and checks the created
 * tasks and their dependencies. It then runs the global grunt-cli install, the local npm install
 * and the build in that order, which calls the real npm. The second case checks the errors raised
 * when a folder property is missing or the installer is unknown.
 */
package com.tridium.gradle;

import static com.tridium.gradle.GradleProjects.execute;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.plugins.ExtraPropertiesExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.gradle.plugins.grunt.GruntPlugin;
import com.tridium.gradle.plugins.grunt.task.GruntBuildTask;

class GruntPluginTest
{
  @TempDir Path dir;

  @Test
  void gruntPluginInstallsNpmModulesAndRunsGrunt() throws Exception
  {
    // grunt is pinned to one version, and the .npmrc prefers the local cache and turns off audit
    // and funding output.
    Files.writeString(dir.resolve("package.json"), "{\"name\":\"demo\",\"version\":\"1.0.0\",\"private\":true,\"devDependencies\":{\"grunt\":\"1.6.1\"}}");
    Files.writeString(dir.resolve(".npmrc"), "prefer-offline=true\naudit=false\nfund=false\n");
    // The build task writes the NIAGARA_HOME environment variable into its output file, so the
    // final check shows the plugin passes niagara_home into grunt's environment.
    Files.writeString(dir.resolve("Gruntfile.js"),
      "module.exports = function (grunt) {\n"
      + "  grunt.registerTask('build', function () { grunt.file.write('build/src/demo.built.js', '// ' + process.env.NIAGARA_HOME); });\n"
      + "};\n");
    Project project = GradleProjects.project(dir.toFile());
    ExtraPropertiesExtension ext = project.getExtensions().getExtraProperties();
    ext.set("niagara_home", dir.resolve("home").toString());
    ext.set("niagara_dev_home", dir.resolve("dev").toString());
    ext.set("niagara_user_home", dir.resolve("user").toString());
    ext.set("npmInstaller", "npm");
    project.getPluginManager().apply(GruntPlugin.class);

    for (String name : new String[] { "yarnGlobalInstall", "npm-cacheGlobalInstall", "grunt-cliGlobalInstall", "npmLocalInstall",
      "gruntBuild", "gruntCi", "cleanLegacyJs", "cleanNodeModules" })
      assertNotNull(project.getTasks().findByName(name), name);
    GruntBuildTask gruntBuild = (GruntBuildTask)project.getTasks().getByName("gruntBuild");
    // gruntBuild lists its dependency as a task path string, while gruntCi holds the task object,
    // so the two checks use different forms of contains.
    assertTrue(gruntBuild.getDependsOn().contains(":grunt-cliGlobalInstall"));
    assertTrue(project.getTasks().getByName("gruntCi").getDependsOn().contains(gruntBuild));

    // Order matters: grunt-cli is installed under dev/node first, then the local modules, then the
    // build that runs grunt.
    execute(project.getTasks().getByName("grunt-cliGlobalInstall"));
    assertTrue(Files.isDirectory(dir.resolve("dev/node/lib/node_modules/grunt-cli")));
    execute(project.getTasks().getByName("npmLocalInstall"));
    assertTrue(Files.isDirectory(dir.resolve("node_modules/grunt")));
    gruntBuild.tasks("build");
    execute(gruntBuild);
    assertEquals("// " + dir.resolve("home"), Files.readString(dir.resolve("build/src/demo.built.js")));
  }

  @Test
  void gruntPluginNeedsTheFrameworkFoldersAndAKnownInstaller()
  {
    for (String installer : new String[] { null, "pnpm" })
    {
      // Each installer gets its own project folder. The null case leaves out niagara_user_home,
      // and the pnpm case sets it along with an installer outside npm-cache and yarn.
      Project project = GradleProjects.project(dir.resolve(installer == null ? "a" : installer).toFile());
      ExtraPropertiesExtension ext = project.getExtensions().getExtraProperties();
      ext.set("niagara_home", "h");
      ext.set("niagara_dev_home", "d");
      if (installer != null)
      {
        ext.set("niagara_user_home", "u");
        ext.set("npmInstaller", installer);
      }
      // Plugin application may wrap the error. The loop walks down the causes and stops only at a
      // GradleException that has no cause.
      Throwable e = assertThrows(Exception.class, () -> project.getPluginManager().apply(GruntPlugin.class));
      while (!(e instanceof GradleException) || e.getCause() != null) e = e.getCause();
      assertEquals(installer == null ? "Required property niagara_user_home not found on test" : "Unknown npm installer pnpm - choices are npm-cache, yarn", e.getMessage());
    }
  }
}
