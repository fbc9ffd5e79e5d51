// Stand-in for the host framework's desktop UI: labels from lexicon texts.
package com.tridium.ui.util;

import javax.baja.ui.BLabel;
import javax.baja.util.LexiconText;

public final class LabelUtil
{
  private LabelUtil() {}

  /** A label with the text; bold would be drawn in bold, which this UI does not draw. */
  public static BLabel makeLabel(LexiconText text, boolean bold) { return new BLabel(text.getText()); }
}
