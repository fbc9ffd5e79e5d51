// Stand-in for the host framework: a text named by a key of a type's module lexicon.
package javax.baja.util;

import javax.baja.sys.Type;

public final class LexiconText
{
  public static LexiconText make(Type type, String key) { return new LexiconText(Lexicon.make(type.getModule()), key); }

  private LexiconText(Lexicon lexicon, String key)
  {
    this.lexicon = lexicon;
    this.key = key;
  }

  public String getText() { return lexicon.getText(key); }

  public String toString() { return getText(); }

  private final Lexicon lexicon;
  private final String key;
}
