/*
 * Runs the configured executable after merging the Niagara environment from
 * NiagaraEnvironmentTransformer into the task's current environment, so subclasses that set
 * executable and arguments inherit that setup.
 */
package com.tridium.gradle.plugins.niagara.task;

import com.tridium.gradle.plugins.niagara.util.NiagaraEnvironmentTransformer;

import java.util.Map;

import org.gradle.api.tasks.Exec;
import org.gradle.api.tasks.TaskAction;

/**
 * Sets up the Niagara environment before running an executable.
 *
 */
public class NiagaraExecTask extends Exec {

    @TaskAction
    @Override
    protected void exec() {
        Map<String, String> environment =
                new NiagaraEnvironmentTransformer().addNiagaraEnvironment(getProject(), getEnvironment());
        setEnvironment(environment);
        super.exec();
    }
}
