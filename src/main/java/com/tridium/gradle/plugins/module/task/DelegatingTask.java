/*
 * Stands in for another task by name: closures applied to it are forwarded to the named delegate
 * task, and running it only logs a deprecation notice.
 */
package com.tridium.gradle.plugins.module.task;

import groovy.lang.Closure;

import org.gradle.api.DefaultTask;
import org.gradle.api.Task;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;

/**
 * A task that only configures another task by name
 */
public class DelegatingTask extends DefaultTask {
    private String delegateTaskName;

    @Input
    public String getDelegateTaskName() {
        return delegateTaskName;
    }

    public void setDelegateTaskName(String delegateTaskName) {
        this.delegateTaskName = delegateTaskName;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task configure(Closure closure) {
        getProject().getLogger().debug("{}: applying configuration for {} to delegate {}",
            getProject().getName(),
            getName(),
            getDelegateTaskName());

        Task delegateTask = getProject().getTasks().getByName(getDelegateTaskName());
        delegateTask.configure(closure);
        return this;
    }

    @TaskAction
    public void warn() {
        // Runs only when this task itself executes; it logs at info level.
        getProject().getLogger().info("Task {} is deprecated, use {} instead", getName(), getDelegateTaskName());
    }
}
