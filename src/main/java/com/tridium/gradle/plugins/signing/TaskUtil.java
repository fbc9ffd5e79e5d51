package com.tridium.gradle.plugins.signing;

import com.tridium.signing.SigningProfile;

import org.gradle.api.Task;

/**
 * Signing helpers for tasks.
 */
public final class TaskUtil {
  private TaskUtil() {
  }

  /**
   * The build's signing profile: the default profile, whose settings the root project's
   * properties may override. SigningProfile keeps one instance per profile file, so every task
   * of the build signs with the same keys.
   */
  public static SigningProfile getRootSigningProfile(Task task) throws Exception {
    return SigningProfile.make(null, task.getProject().getRootProject());
  }
}
