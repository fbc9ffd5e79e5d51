// Stand-in for the host framework: facts about the platform the runtime runs on.
package com.tridium.nre.platform;

public final class PlatformUtil
{
  private PlatformUtil() {}

  /** True on the maker's embedded controllers, which run QNX; a PC is not one. */
  public static boolean isTridiumPlatform() { return OperatingSystemEnum.isOS(OperatingSystemEnum.qnx); }
}
