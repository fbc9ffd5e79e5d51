/*
 * Names the build's operating system from os.name and gives each platform its file separator.
 */
package com.tridium.gradle.plugins.niagara.util;

import java.util.Locale;

/**
 * The operating system a build runs on.
 */
public enum NiagaraPlatform
{
  WINDOWS("\\"),
  LINUX("/"),
  OTHER("/");

  NiagaraPlatform(String fileSeparator)
  {
    this.fileSeparator = fileSeparator;
  }

  /**
   * The platform named by the os.name system property.
   */
  public static NiagaraPlatform getCurrent()
  {
    // Lower-cased in the root locale so the prefix test ignores case; an unset property becomes
    // the empty string and gives OTHER, as does "Mac OS X".
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (os.startsWith("windows"))
      return WINDOWS;
    else if (os.startsWith("linux"))
      return LINUX;
    else
      return OTHER;
  }

  public boolean isWindows() { return this == WINDOWS; }
  public boolean isLinux()   { return this == LINUX; }

  public String getFileSeparator() { return fileSeparator; }

  private final String fileSeparator;
}
