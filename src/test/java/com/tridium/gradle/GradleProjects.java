package com.tridium.gradle;

import java.io.File;

import org.gradle.api.JavaVersion;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.TaskInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Projects of Gradle 4.1 made in-process for the tests. Gradle 4.1 can't read Java 17's version,
 * so it is shown 1.9 while Gradle reads and keeps it the first time.
 */
public final class GradleProjects
{
  private GradleProjects() {}

  public static synchronized Project project(File dir)
  {
    if (!versionSeen)
    {
      String version = System.getProperty("java.version");
      System.setProperty("java.version", "1.9");
      try
      {
        JavaVersion.current();
      }
      finally
      {
        System.setProperty("java.version", version);
      }
      versionSeen = true;
    }
    return ProjectBuilder.builder().withProjectDir(dir).build();
  }

  /** Runs the task as a build does: only-if, inputs and outputs, up-to-date check, actions. */
  public static void execute(Task task)
  {
    ((TaskInternal)task).execute();
  }

  private static boolean versionSeen;
}
