/*
 * Runs Slotomatic over the project directory, routing its java.util.logging output into the Gradle
 * project logger. The project properties slotomatic.include and slotomatic.exclude can limit the
 * run to matching files under src and srcTest. A pattern may be written in dotted class style,
 * which is turned into a slash path, or directly in slash style. Subclasses reuse setSlotomaticLog
 * and getIncludedFiles, calling the log setup before Slotomatic runs.
 */
package com.tridium.gradle.plugins.module.task;

import com.tridium.slottool.Slotomatic;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.InvalidUserDataException;
import org.gradle.api.file.ConfigurableFileTree;
import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logger;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;

public class SlotomaticTask extends DefaultTask {
    /**
     * Bridges java.util.logging records from Slotomatic to a Gradle Logger, mapping each level to
     * a Gradle level.
     */
    private static class GradleLogHandler extends Handler {
        private static final Map<Level, LogLevel> levelMap = new HashMap<>();

        static {
            levelMap.put(Level.SEVERE, LogLevel.ERROR);
            // INFO goes to QUIET, so Slotomatic's normal messages show even when Gradle runs
            // quietly.
            levelMap.put(Level.INFO, LogLevel.QUIET);
            levelMap.put(Level.WARNING, LogLevel.WARN);
            levelMap.put(Level.CONFIG, LogLevel.LIFECYCLE);
            levelMap.put(Level.FINE, LogLevel.INFO);
            levelMap.put(Level.FINER, LogLevel.DEBUG);
        }

        private final Logger log;

        GradleLogHandler(Logger log) {
            this.log = log;
        }

        @Override
        public void publish(LogRecord record) {
            // Levels not in the map, such as FINEST, are logged at DEBUG.
            LogLevel targetLevel = levelMap.getOrDefault(record.getLevel(), LogLevel.DEBUG);
            if (log.isEnabled(targetLevel)) {
                // The message text comes from the formatter set in setSlotomaticLog, so that
                // formatter must be set before records arrive.
                log.log(targetLevel, getFormatter().formatMessage(record));
            }
        }

        @Override
        public void flush() {}

        @Override
        public void close() throws SecurityException {}
    }

    protected void setSlotomaticLog() {
        GradleLogHandler handler = new GradleLogHandler(getProject().getLogger());
        handler.setFormatter(new Slotomatic.SlotomaticLogFormatter());
        // The handler is installed through a Slotomatic static call, so it applies to all later
        // Slotomatic runs in this build process.
        Slotomatic.setLogHandler(handler);
    }

    @TaskAction
    public void slotomatic() {
        setSlotomaticLog();
        Set<Path> includedFiles = getIncludedFiles();
        // An empty set means no patterns were given, so the whole project directory is processed.
        if (!includedFiles.isEmpty()) {
            Slotomatic.runSlotomatic(getProject().getProjectDir().toPath(), includedFiles);
        } else {
            Slotomatic.runSlotomatic(getProject().getProjectDir().toPath());
        }
    }

    @Internal("Slotomatic does not support up-to-date checking")
    protected Set<Path> getIncludedFiles() {
        List<String> includes = extractPatterns("include");
        List<String> excludes = extractPatterns("exclude");
        // Without any pattern no tree is scanned, and callers take the empty set to mean the whole
        // project.
        if (includes.isEmpty() && excludes.isEmpty()) {
            return Collections.emptySet();
        }

        if (getLogger().isInfoEnabled()) {
            if (!includes.isEmpty()) {
                getLogger().info("Include patterns:");
                for (String include : includes) {
                    getLogger().info("  + " + include);
                }
            }
            if (!excludes.isEmpty()) {
                getLogger().info("Exclude patterns:");
                for (String exclude : excludes) {
                    getLogger().info("  - " + exclude);
                }
            }
        }

        Action<ConfigurableFileTree> excludeAction = tree -> {
            tree.include(includes);
            tree.exclude(excludes);
        };
        // The same include and exclude patterns are applied to the src and srcTest trees, both
        // relative to the project directory.
        Set<File> srcFiles = getProject().fileTree("src", excludeAction).getFiles();
        Set<File> srcTestFiles = getProject().fileTree("srcTest", excludeAction).getFiles();

        // A HashSet merges the two trees' files, dropping any path found twice.
        Set<Path> includedFiles = new HashSet<>();
        includedFiles.addAll(srcFiles.stream().map(File::toPath).collect(Collectors.toSet()));
        includedFiles.addAll(srcTestFiles.stream().map(File::toPath).collect(Collectors.toSet()));

        if ((includes.isEmpty() && excludes.isEmpty()) || !includedFiles.isEmpty()) {
            return includedFiles;
        }

        // Patterns that match nothing stop the build rather than silently processing the whole
        // project.
        throw new InvalidUserDataException("include or exclude pattern specified but found no files matching");
    }

    private List<String> extractPatterns(String propertyName) {
        String fqPropertyName = "slotomatic." + propertyName;
        if (!getProject().hasProperty(fqPropertyName)) {
            return Collections.emptyList();
        }
        // The property value is split on commas, so "a.b.BFoo,c/d" yields two patterns.
        String patterns = String.valueOf(getProject().property(fqPropertyName));
        List<String> extractedPatterns = new LinkedList<>();
        for (String pattern: patterns.split(",")) {
            // are we in class.style format?
            if (pattern.contains(".") && !pattern.contains("/")) {
                String extractedPattern = pattern.replaceAll("\\.", "/");
                // do we have a file, class name, or directory?
                String[] segments = extractedPattern.split("/");
                // class names start with B
                if (segments[segments.length -1].startsWith("B")) {
                    extractedPattern += ".java";
                }
                extractedPatterns.add(extractedPattern);
            }
            else {
                // already in slash style. a package name?
                extractedPatterns.add(pattern);
            }
        }
        return extractedPatterns;
    }
}
