/*
 * Runs exec-style tasks of the Gradle plugin in-process against a temporary framework home. setUp
 * writes shell scripts for bin/test and bin/nre and sets niagara_home on a fresh project. The
 * first case checks each task's command line and environment through their shared captured output.
 * The second points the license download first at a local HTTP server that refuses requests, then
 * at a stopped one. The scripts need a POSIX shell.
 */
package com.tridium.gradle;

import static com.tridium.gradle.GradleProjects.execute;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.tasks.TaskExecutionException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.tridium.gradle.plugins.niagara.task.DownloadLicenseTask;
import com.tridium.gradle.plugins.niagara.task.NiagaraExecTask;
import com.tridium.gradle.plugins.niagara.task.RunNiagaraTestTask;
import com.tridium.gradle.plugins.task.NiagaraEnvironmentAwareExec;
import com.tridium.portal.standin.RefusingPortal;

class NiagaraTasksTest
{
  @TempDir Path dir;
  Project project;
  Path home;

  /** A framework home whose bin/test and bin/nre are stand-in scripts that echo what they get. */
  @BeforeEach
  void setUp() throws Exception
  {
    home = dir.resolve("home");
    Files.createDirectories(home.resolve("bin"));
    script("test", "echo \"$NIAGARA_HOME $*\"");
    script("nre", "echo \"Host ID: TEST-1\"");
    project = GradleProjects.project(dir.toFile());
    project.getExtensions().getExtraProperties().set("niagara_home", home.toString());
  }

  private void script(String name, String line) throws Exception
  {
    // setExecutable returns false if the permission cannot be set, so setup fails here rather than
    // later when a script is run.
    File f = Files.writeString(home.resolve("bin/" + name), "#!/bin/sh\n" + line + "\n").toFile();
    assertTrue(f.setExecutable(true));
  }

  @Test
  void execTasksRunWithTheNiagaraEnvironment()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    NiagaraExecTask exec = project.getTasks().create("exec", NiagaraExecTask.class);
    exec.commandLine("sh", "-c", "echo $NIAGARA_HOME");
    exec.setStandardOutput(out);
    // All three tasks write to one stream, so the final assertion checks their lines in run order.
    execute(exec);

    NiagaraEnvironmentAwareExec aware = project.getTasks().create("aware", NiagaraEnvironmentAwareExec.class);
    aware.setCommand("test");
    aware.commandArgs("mod");
    aware.setStandardOutput(out);
    execute(aware);

    RunNiagaraTestTask test = project.getTasks().create("niagaraTest", RunNiagaraTestTask.class);
    test.setModule("demo");
    test.setGroups(List.of("a", "b"));
    test.setSystemProperties(Map.of("x", "1"));
    test.setOutputDir(dir.resolve("out").toFile());
    test.setStandardOutput(out);
    execute(test);
    // The third line shows how the test task builds its arguments: the module, then the groups
    // joined by commas, the output dir, and each system property as -@D name=value.
    assertEquals(home + "\n" + home + " mod\n" + home + " demo -groups:a,b -output:" + dir.resolve("out") + " -@Dx=1\n", out.toString());
  }

  @Test
  void downloadLicenseTaskFailsWithThePortalsRefusal() throws Exception
  {
    HttpServer portal = RefusingPortal.start(0);
    // The task reads the portal address from the portal.host system property. The finally block
    // clears it so later tests do not see it.
    System.setProperty("portal.host", "http://127.0.0.1:" + portal.getAddress().getPort());
    try
    {
      DownloadLicenseTask download = project.getTasks().create("downloadLicense", DownloadLicenseTask.class);
      Throwable e = assertThrows(TaskExecutionException.class, () -> execute(download)).getCause();
      assertEquals("Error downloading license", e.getMessage());
      assertEquals("The licence portal refuses /ws/license/api31/getByHostId", e.getCause().getMessage());
      // A failed download leaves no security folder under home.
      assertFalse(Files.exists(home.resolve("security")));

      // With the server stopped, the second task fails at connect time with a different message.
      // The stop in finally still runs if an earlier assertion fails.
      portal.stop(0);
      DownloadLicenseTask offline = project.getTasks().create("offline", DownloadLicenseTask.class);
      assertEquals("Could not connect to portal", assertThrows(TaskExecutionException.class, () -> execute(offline)).getCause().getMessage());
    }
    finally
    {
      portal.stop(0);
      System.clearProperty("portal.host");
    }
  }
}
