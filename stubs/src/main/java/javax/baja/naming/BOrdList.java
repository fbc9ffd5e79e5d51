// Stand-in for the host framework: a list of ords, encoded separated by newlines.
package javax.baja.naming;

import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * make copies the array and gives NULL for none; decoding an empty string gives NULL, and each
 * blank line becomes BOrd.NULL.
 */
public final class BOrdList
  extends BSimple
{
  public static final BOrdList NULL = new BOrdList(new BOrd[0]);
  public static final BOrdList DEFAULT = NULL;

  public static BOrdList make(BOrd[] ords) { return ords.length == 0 ? NULL : new BOrdList(ords.clone()); }
  public static BOrdList make(BOrd ord) { return make(new BOrd[] { ord }); }

  private BOrdList(BOrd[] ords) { this.ords = ords; }

  public int size() { return ords.length; }
  public BOrd get(int index) { return ords[index]; }
  public boolean isNull() { return ords.length == 0; }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (BOrd ord : ords) s.append(s.length() > 0 ? "\n" : "").append(ord.encodeToString());
    return s.toString();
  }

  public BObject decodeFromString(String s)
  {
    return s.isEmpty() ? NULL : make(Arrays.stream(s.split("\n")).map(BOrd::make).toArray(BOrd[]::new));
  }

  public boolean equals(Object o) { return o instanceof BOrdList l && Arrays.equals(l.ords, ords); }
  public int hashCode() { return Arrays.hashCode(ords); }
  public String toString() { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdList.class);

  private final BOrd[] ords;
}
