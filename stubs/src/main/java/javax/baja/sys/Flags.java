// Stand-in for the host framework: slot flag bits.
package javax.baja.sys;

public final class Flags
{
  private Flags() {}

  public static final int READONLY  = 0x0001;
  public static final int TRANSIENT = 0x0002;
  public static final int HIDDEN    = 0x0004;
  public static final int SUMMARY   = 0x0008;
  public static final int ASYNC     = 0x0010;
  public static final int OPERATOR  = 0x0100;

  public static boolean isReadonly(BComplex c, Slot s) { return (c.getFlags(s) & READONLY) != 0; }
  public static boolean isTransient(BComplex c, Slot s) { return (c.getFlags(s) & TRANSIENT) != 0; }
  public static boolean isHidden(BComplex c, Slot s) { return (c.getFlags(s) & HIDDEN) != 0; }
  public static boolean isOperator(BComplex c, Slot s) { return (c.getFlags(s) & OPERATOR) != 0; }

  /** Flags from their letters: r readonly, t transient, h hidden, s summary, o operator. */
  public static int decodeFromString(String s)
  {
    int flags = 0;
    for (char ch : s.toCharArray())
    {
      switch (ch)
      {
        case 'r' -> flags |= READONLY;
        case 't' -> flags |= TRANSIENT;
        case 'h' -> flags |= HIDDEN;
        case 's' -> flags |= SUMMARY;
        case 'o' -> flags |= OPERATOR;
        default -> throw new IllegalArgumentException("Unknown flag '" + ch + "' in " + s);
      }
    }
    return flags;
  }
}
