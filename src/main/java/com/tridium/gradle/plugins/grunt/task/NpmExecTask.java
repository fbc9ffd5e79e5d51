/*
 * Base for npm install tasks: runs in the project directory, skipped when skipjs disables
 * JavaScript.
 */
package com.tridium.gradle.plugins.grunt.task;

import com.tridium.gradle.plugins.grunt.GruntPlugin;
import com.tridium.gradle.plugins.task.NiagaraEnvironmentAwareExec;

import org.gradle.api.logging.LogLevel;
import org.gradle.api.tasks.TaskAction;

public class NpmExecTask
    extends NiagaraEnvironmentAwareExec
{
    public NpmExecTask()
    {
        onlyIf(task -> GruntPlugin.jsEnabled(task));
        // Exit values are ignored by default; the global install tasks turn this back off.
        setIgnoreExitValue(true);
        setWorkingDir(getProject().getProjectDir());
        getLogging().captureStandardOutput(LogLevel.QUIET);
    }

    @TaskAction
    @Override
    protected void exec()
    {
        super.exec();
        System.out.println();
    }
}
