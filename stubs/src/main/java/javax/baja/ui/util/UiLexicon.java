// Stand-in for the host framework's desktop UI: the lexicon of the UI toolkit's own texts.
package javax.baja.ui.util;

import javax.baja.util.Lexicon;

public final class UiLexicon
{
  private UiLexicon() {}

  public static Lexicon bajaui() { return Lexicon.make("bajaui"); }
}
