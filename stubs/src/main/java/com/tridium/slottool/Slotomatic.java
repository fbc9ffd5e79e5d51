// Stand-in for the framework's slot-code generator (a host tool): it finds the module's Java
// sources that declare framework types and logs each one it would generate or migrate slot code
// for; it changes no file.
package com.tridium.slottool;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Slotomatic
{
  private Slotomatic() {}

  public static void runSlotomatic(Path moduleDir)
  {
    run("Slot code", moduleDir, allSources(moduleDir));
  }

  public static void runSlotomatic(Path moduleDir, Set<Path> files)
  {
    run("Slot code", moduleDir, files);
  }

  public static void runMigrateSlotomatic(Path moduleDir)
  {
    run("Migrated slots", moduleDir, allSources(moduleDir));
  }

  public static void runMigrateSlotomatic(Path moduleDir, Set<Path> files)
  {
    run("Migrated slots", moduleDir, files);
  }

  /** Sends the tool's log to the handler instead of the previous one. */
  public static synchronized void setLogHandler(Handler handler)
  {
    if (logHandler != null) log.removeHandler(logHandler);
    logHandler = handler;
    log.addHandler(handler);
    log.setUseParentHandlers(false);
  }

  public static class SlotomaticLogFormatter
    extends Formatter
  {
    @Override
    public String format(LogRecord record)
    {
      return formatMessage(record) + System.lineSeparator();
    }
  }

  private static void run(String action, Path moduleDir, Set<Path> files)
  {
    int count = 0;
    for (Path file : new TreeSet<>(files))
    {
      try
      {
        if (file.toString().endsWith(".java") && Files.readString(file).contains("@NiagaraType"))
        {
          log.info(action + ": " + moduleDir.relativize(file));
          count++;
        }
      }
      catch (IOException e)
      {
        log.warning("Cannot read " + file + ": " + e.getMessage());
      }
    }
    log.info(action + " for " + count + " of " + files.size() + " files in " + moduleDir.getFileName());
  }

  private static Set<Path> allSources(Path moduleDir)
  {
    try (Stream<Path> src = walk(moduleDir.resolve("src")); Stream<Path> test = walk(moduleDir.resolve("srcTest")))
    {
      return Stream.concat(src, test).filter(Files::isRegularFile).collect(Collectors.toSet());
    }
  }

  private static Stream<Path> walk(Path dir)
  {
    try
    {
      return Files.isDirectory(dir) ? Files.walk(dir) : Stream.empty();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  private static final Logger log = Logger.getLogger("slotomatic");
  private static Handler logHandler;
}
