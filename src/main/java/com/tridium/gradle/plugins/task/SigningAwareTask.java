/*
 * Marks a Gradle task as signing aware and, by default, looks up the root signing profile through
 * TaskUtil, wrapping any failure in a GradleException that names the task.
 */
package com.tridium.gradle.plugins.task;

import com.tridium.gradle.plugins.signing.SigningAware;
import com.tridium.gradle.plugins.signing.TaskUtil;
import com.tridium.signing.SigningProfile;

import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.tasks.Internal;

public interface SigningAwareTask extends Task, SigningAware {
  @Internal
  default SigningProfile getSigningProfile() {
    try {
      return TaskUtil.getRootSigningProfile(this);
    } catch (Exception e) {
      throw new GradleException("Cannot get signing profile for " + getName(), e);
    }
  }
}
