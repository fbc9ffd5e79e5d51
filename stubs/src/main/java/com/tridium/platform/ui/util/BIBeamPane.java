// Stand-in for the host framework's platform UI: a pane with a top, a center and two sides.
package com.tridium.platform.ui.util;

import javax.baja.ui.pane.BEdgePane;

public class BIBeamPane
  extends BEdgePane
{
}
