// Stand-in for the host framework's platform: the changes that bring a host's installed licences
// or certificates up to date.
package com.tridium.platform.license;

import java.util.ArrayList;
import java.util.List;

public class LicenseSync<T extends IFileInfo>
{
  public boolean unchanged() { return toAdd.isEmpty() && toUpdate.isEmpty() && toRemove.isEmpty(); }

  public final List<T> toAdd = new ArrayList<>();
  public final List<T> toUpdate = new ArrayList<>();
  public final List<T> toRemove = new ArrayList<>();
}
