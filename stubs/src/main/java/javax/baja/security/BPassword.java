// Stand-in for the host framework: a password value (kept in clear text by this stand-in).
package javax.baja.security;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPassword
  extends BSimple
{
  public static final BPassword DEFAULT = new BPassword("");

  public static BPassword make(String value) { return value.isEmpty() ? DEFAULT : new BPassword(value); }

  private BPassword(String value) { this.value = value; }

  public String getValue() { return value; }
  public boolean isDefault() { return value.isEmpty(); }

  public boolean equals(Object o) { return o instanceof BPassword p && p.value.equals(value); }
  public int hashCode() { return value.hashCode(); }
  public String toString() { return "********"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPassword.class);

  private final String value;
}
