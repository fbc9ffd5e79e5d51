/*
 * Registers a Gradle plugin whose apply method leaves the project unchanged.
 */
package com.tridium.gradle.plugins.niagara;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Niagara plugin.
 *
 */
public class NiagaraPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
    }
}
