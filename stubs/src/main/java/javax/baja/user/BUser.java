// Stand-in for the host framework: a station user.
package javax.baja.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public class BUser
  extends BComponent
{
  public static final Property superUser = newProperty(0, false, null);

  public String getUsername() { return getName() == null ? "" : getName(); }

  public boolean isSuperUser() { return getBoolean(superUser); }
  public void setSuperUser(boolean v) { setBoolean(superUser, v, null); }
}
