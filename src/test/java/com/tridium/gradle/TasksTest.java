/*
 * Exercises the general build tasks, each created on a fresh project rooted at the temp directory
 * and run through GradleProjects.execute: zip and tar extraction with and without stripped path
 * components, a file generator that keeps an existing file unless told to overwrite, an exec task
 * that runs its command through an interpreter, a task that forwards configuration to another by
 * name, and the slotomatic generator and migrator. Paths given as plain strings resolve against
 * the project directory, which is why the assertions read them back through dir.resolve.
 */
package com.tridium.gradle;

import static com.tridium.gradle.GradleProjects.execute;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.gradle.api.Project;
import org.gradle.api.tasks.bundling.Compression;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.gradle.plugins.module.task.DelegatingTask;
import com.tridium.gradle.plugins.module.task.MigrateSlotomaticTask;
import com.tridium.gradle.plugins.module.task.SlotomaticTask;
import com.tridium.gradle.plugins.task.GenerateFileTask;
import com.tridium.gradle.plugins.task.InterpreterExecTask;
import com.tridium.gradle.plugins.task.TarExtractTask;
import com.tridium.gradle.plugins.task.ZipExtractTask;

import groovy.lang.Closure;

class TasksTest
{
  @TempDir Path dir;

  @Test
  void extractTasksUnpackZipAndTarStrippingComponents() throws Exception
  {
    Project project = GradleProjects.project(dir.toFile());
    // The zip's only entry sits under a top-level directory "top", which stripComponents of 1 must
    // drop.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve("a.zip").toFile())))
    {
      zip.putNextEntry(new ZipEntry("top/bin/run.sh"));
      zip.write("zip".getBytes());
    }
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(dir.resolve("a.tgz").toFile()))))
    {
      TarArchiveEntry entry = new TarArchiveEntry("top/bin/nre");
      // The declared size must match the bytes written ("tar" is 3), or closing the tar entry
      // fails.
      entry.setSize(3);
      // Executable permissions, so the test can check after extraction that the mode was kept.
      entry.setMode(0755);
      tar.putArchiveEntry(entry);
      tar.write("tar".getBytes());
      tar.closeArchiveEntry();
    }
    ZipExtractTask unzip = project.getTasks().create("unzip", ZipExtractTask.class);
    unzip.setArchiveFile("a.zip");
    unzip.setDestinationDir("out");
    // One stripped component: top/bin/run.sh lands at out/bin/run.sh.
    unzip.setStripComponents(1);
    execute(unzip);
    assertEquals("zip", Files.readString(dir.resolve("out/bin/run.sh")));

    TarExtractTask untar = project.getTasks().create("untar", TarExtractTask.class);
    untar.setTarFile("a.tgz");
    untar.setCompression(Compression.GZIP);
    untar.setDestinationDir("out");
    // No components stripped here, so the tar entry keeps its top directory: out/top/bin/nre.
    execute(untar);
    assertEquals("tar", Files.readString(dir.resolve("out/top/bin/nre")));
    assertTrue(dir.resolve("out/top/bin/nre").toFile().canExecute());

    TarExtractTask wrong = project.getTasks().create("wrong", TarExtractTask.class);
    wrong.setTarFile("a.tgz");
    // The archive is gzip data read as BZIP2, so running the task is expected to throw.
    wrong.setCompression(Compression.BZIP2);
    wrong.setDestinationDir("out");
    assertThrows(RuntimeException.class, () -> execute(wrong));
  }

  @Test
  void generateFileTaskWritesTextAndKeepsAnExistingFile() throws Exception
  {
    Project project = GradleProjects.project(dir.toFile());
    File out = dir.resolve("gen/a.txt").toFile();
    GenerateFileTask gen = project.getTasks().create("gen", GenerateFileTask.class);
    gen.setText("one");
    gen.setOutputFile(out);
    execute(gen);
    assertEquals("one", Files.readString(out.toPath()));

    GenerateFileTask again = project.getTasks().create("again", GenerateFileTask.class);
    again.setText("two");
    again.setOutputFile(out);
    execute(again);
    // A second task writing to the same file without overwrite leaves the first text in place.
    assertEquals("one", Files.readString(out.toPath()));
    GenerateFileTask over = project.getTasks().create("over", GenerateFileTask.class);
    over.setText("two");
    // Only with overwrite set does the new text replace the old.
    over.setOverwrite(true);
    over.setOutputFile(out);
    execute(over);
    assertEquals("two", Files.readString(out.toPath()));
  }

  @Test
  void interpreterExecTaskRunsTheCommandThroughTheInterpreter()
  {
    Project project = GradleProjects.project(dir.toFile());
    InterpreterExecTask exec = project.getTasks().create("exec", InterpreterExecTask.class);
    exec.setUseInterpreter(true);
    exec.setInterpreter("/bin/sh");
    // With "sh -c" the word after the command string becomes $0 and the next becomes $1, so the
    // command runs as echo "a b" and prints "a b" plus a newline.
    exec.interpreterArgs("-c");
    exec.setCommand("echo \"$0 $1\"");
    exec.commandArgs("a", "b");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    exec.setStandardOutput(out);
    execute(exec);
    assertEquals("a b\n", out.toString());
  }

  @Test
  void delegatingTaskConfiguresItsDelegate()
  {
    Project project = GradleProjects.project(dir.toFile());
    GenerateFileTask gen = project.getTasks().create("gen", GenerateFileTask.class);
    DelegatingTask old = project.getTasks().create("oldGen", DelegatingTask.class);
    old.setDelegateTaskName("gen");
    // configure on the delegating task is expected to run the closure with the gen task as its
    // delegate, which is why the cast works and gen's text changes before anything executes.
    old.configure(new Closure<Object>(this)
    {
      public Object doCall()
      {
        ((GenerateFileTask)getDelegate()).setText("from the old name");
        return null;
      }
    });
    assertEquals("from the old name", gen.getText());
    // Executing the task under its old name must complete without throwing.
    execute(old);
  }

  @Test
  void slotomaticTasksHandTheSelectedSourcesToTheGenerator() throws Exception
  {
    Files.createDirectories(dir.resolve("src/a/b"));
    Files.writeString(dir.resolve("src/a/b/BThing.java"), "@NiagaraType class BThing {}");
    Files.writeString(dir.resolve("src/a/b/BOther.java"), "@NiagaraType class BOther {}");
    List<String> messages = new ArrayList<>();
    // Collects every message logged to the "slotomatic" logger; it is removed in finally, so later
    // tests in the JVM do not keep feeding this list.
    Handler handler = new Handler()
    {
      @Override public void publish(LogRecord r) { messages.add(r.getMessage()); }
      @Override public void flush() {}
      @Override public void close() {}
    };
    Logger.getLogger("slotomatic").addHandler(handler);
    try
    {
      Project project = GradleProjects.project(dir.toFile());
      execute(project.getTasks().create("slotomatic", SlotomaticTask.class));
      // With no include property both annotated sources are processed: "2 of 2 files".
      assertTrue(messages.contains("Slot code for 2 of 2 files in " + dir.getFileName()), messages.toString());

      // The include names a class in dotted form; a.b.BThing maps to src/a/b/BThing.java, so only
      // one file is migrated.
      project.getExtensions().getExtraProperties().set("slotomatic.include", "a.b.BThing");
      execute(project.getTasks().create("migrateSlotomatic", MigrateSlotomaticTask.class));
      assertTrue(messages.contains("Migrated slots: src/a/b/BThing.java"), messages.toString());
      assertTrue(messages.contains("Migrated slots for 1 of 1 files in " + dir.getFileName()), messages.toString());

      // A class name matching no source file makes the task fail.
      project.getExtensions().getExtraProperties().set("slotomatic.include", "a.b.BNone");
      assertThrows(RuntimeException.class, () -> execute(project.getTasks().create("none", SlotomaticTask.class)));
    }
    finally
    {
      Logger.getLogger("slotomatic").removeHandler(handler);
    }
  }
}
