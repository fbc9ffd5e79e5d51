// Stand-in for the host framework's platform UI: lines of text and widgets, each at an indent.
package com.tridium.platform.ui.util;

import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;

public class BIndentPane
  extends BWidget
{
  public void add(String text) { add(new BLabel("  ".repeat(level) + text)); }

  public void add(BWidget widget) { add(null, widget); }

  public void indent() { level++; }
  public void unindent() { level--; }

  private int level;
}
