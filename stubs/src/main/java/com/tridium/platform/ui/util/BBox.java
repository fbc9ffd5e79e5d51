// Stand-in for the host framework's platform UI: an empty widget that takes up space.
package com.tridium.platform.ui.util;

import javax.baja.ui.BWidget;

public class BBox
  extends BWidget
{
  public BBox(double width, double height) {}
}
