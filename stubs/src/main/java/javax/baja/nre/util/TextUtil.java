// Stand-in for the host framework: text helpers.
package javax.baja.nre.util;

public final class TextUtil
{
  private TextUtil() {}

  /** "someSlotName" as "Some Slot Name". */
  public static String toFriendly(String s)
  {
    if (s == null || s.isEmpty()) return s;
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (i == 0) c = Character.toUpperCase(c);
      else if (Character.isUpperCase(c) && !Character.isUpperCase(s.charAt(i - 1)) && s.charAt(i - 1) != ' ') b.append(' ');
      b.append(c);
    }
    return b.toString();
  }

  public static String capitalize(String s)
  {
    return s == null || s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  public static String toLowerCase(String s) { return s.toLowerCase(java.util.Locale.ROOT); }
  public static String toUpperCase(String s) { return s.toUpperCase(java.util.Locale.ROOT); }

  public static String getSpaces(int n) { return " ".repeat(Math.max(0, n)); }
}
