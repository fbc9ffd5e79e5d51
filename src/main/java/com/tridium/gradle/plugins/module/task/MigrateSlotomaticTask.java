/*
 * Runs Slotomatic's migration on the project directory, with logging and file selection inherited
 * from SlotomaticTask.
 */
package com.tridium.gradle.plugins.module.task;

import com.tridium.slottool.Slotomatic;

import java.nio.file.Path;
import java.util.Set;

import org.gradle.api.tasks.TaskAction;

/**
 * Task which migrates the slot definitions of
 * Baja classes.
 */
public class MigrateSlotomaticTask extends SlotomaticTask {
    @TaskAction
    public void migrateSlotomatic() {
        setSlotomaticLog();
        Set<Path> includeFiles = getIncludedFiles();
        // An empty set means no include or exclude pattern was given, so the migration covers the
        // whole project directory.
        if (!includeFiles.isEmpty()) {
            Slotomatic.runMigrateSlotomatic(getProject().getProjectDir().toPath(), includeFiles);
        } else {
            Slotomatic.runMigrateSlotomatic(getProject().getProjectDir().toPath());
        }
    }
}
