// Stand-in for the host framework: a text whose %...% parts are resolved against an object: a
// lexicon entry %lexicon(module:key)%, or a dotted path of parent, displayName and property names.
package javax.baja.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFormat
  extends BSimple
{
  public static BFormat make(String format) { return new BFormat(format); }

  private BFormat(String format) { this.format = format; }

  public String getFormat() { return format; }

  /** The text with each part resolved; a part that does not resolve stays as it is written. */
  public String format(Object base, Context cx)
  {
    Matcher m = PART.matcher(format);
    StringBuilder out = new StringBuilder();
    while (m.find())
    {
      m.appendReplacement(out, Matcher.quoteReplacement(resolve(m.group(1), base, m.group())));
    }
    return m.appendTail(out).toString();
  }

  private static String resolve(String part, Object base, String written)
  {
    if (part.startsWith("lexicon(") && part.endsWith(")") && part.contains(":"))
    {
      String[] moduleKey = part.substring("lexicon(".length(), part.length() - 1).split(":", 2);
      return Lexicon.make(moduleKey[0]).getText(moduleKey[1]);
    }
    Object o = base;
    for (String name : part.split("\\."))
    {
      if (!(o instanceof BComplex))
      {
        return written;
      }
      BComplex c = (BComplex)o;
      o = name.equals("parent") ? c.getParent() : name.equals("displayName") ? c.getDisplayName(null) : c.get(name);
    }
    return o == null ? written : o.toString();
  }

  public BObject decodeFromString(String s) { return make(s); }

  public boolean equals(Object o) { return o instanceof BFormat f && f.format.equals(format); }
  public int hashCode() { return format.hashCode(); }
  public String toString() { return format; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFormat.class);

  private static final Pattern PART = Pattern.compile("%([^%]+)%");
  private final String format;
}
