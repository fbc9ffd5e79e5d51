// Stand-in for the host framework's platform UI: when a command bound to a list is enabled.
package com.tridium.platform.ui.util;

public enum BCommandEnablePolicy
{
  always, anySelection, singleSelection;

  public boolean isEnabled(int selectedCount)
  {
    return this == always || (this == anySelection ? selectedCount > 0 : selectedCount == 1);
  }
}
