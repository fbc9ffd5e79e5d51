// Stand-in for the host framework: the path of slot names from the station root, and the escaping
// of names that are not plain identifiers ('$' and two hex digits per character, '$u' and four
// for characters above 0xff).
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

public final class SlotPath
{
  public static SlotPath make(List<String> names) { return new SlotPath(new ArrayList<>(names)); }

  /** The path from an ord body such as /Services/Foo or slot:/Services/Foo. */
  public static SlotPath make(String body)
  {
    if (body.startsWith("slot:")) body = body.substring(5);
    List<String> names = new ArrayList<>();
    for (String n : body.split("/")) if (!n.isEmpty()) names.add(n);
    return new SlotPath(names);
  }

  private SlotPath(List<String> names) { this.names = names; }

  public String[] getNames() { return names.toArray(new String[0]); }
  public int depth() { return names.size(); }

  public String getBody() { return "/" + String.join("/", names); }
  public String toDisplayString() { return unescape(getBody()); }
  public String toString() { return "slot:" + getBody(); }

  public boolean equals(Object o) { return o instanceof SlotPath p && p.names.equals(names); }
  public int hashCode() { return names.hashCode(); }

  public static String escape(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      boolean plain = Character.isLetter(c) && c < 0x80 || c == '_' || (i > 0 && c >= '0' && c <= '9');
      if (plain) b.append(c);
      else if (c <= 0xff) b.append('$').append(String.format("%02x", (int)c));
      else b.append("$u").append(String.format("%04x", (int)c));
    }
    return b.toString();
  }

  public static String unescape(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '$' && i + 5 < s.length() && s.charAt(i + 1) == 'u')
      {
        b.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
        i += 5;
      }
      else if (c == '$' && i + 2 < s.length())
      {
        b.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else b.append(c);
    }
    return b.toString();
  }

  private final List<String> names;
}
