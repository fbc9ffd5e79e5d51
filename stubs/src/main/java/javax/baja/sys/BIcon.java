// Stand-in for the host framework: an icon named by image files.
package javax.baja.sys;

public final class BIcon
  extends BSimple
{
  /** A standard icon of the icons module. */
  public static BIcon std(String name) { return new BIcon("module://icons/x16/" + name); }

  public static BIcon make(String ord) { return new BIcon(ord); }

  /** The base icon with the badge drawn over it. */
  public static BIcon make(BIcon base, BIcon badge) { return new BIcon(base.ords + "\n" + badge.ords); }

  private BIcon(String ords) { this.ords = ords; }

  public boolean equals(Object o) { return o instanceof BIcon i && i.ords.equals(ords); }
  public int hashCode() { return ords.hashCode(); }
  public String toString() { return ords; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIcon.class);

  private final String ords;
}
