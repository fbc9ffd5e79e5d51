// Stand-in for the host framework: this machine, the base ords resolve against.
package javax.baja.naming;

import javax.baja.sys.BObject;

public final class BLocalHost
  extends BObject
{
  public static final BLocalHost INSTANCE = new BLocalHost();

  private BLocalHost() {}
}
