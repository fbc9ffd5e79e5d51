// Stand-in for the host framework: the web profile of the mobile client, whose pages link the
// style sheets of a mobile theme.
package javax.baja.web.mobile;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIWebProfile;

public class BMobileWebProfile
  extends BObject
  implements BIWebProfile
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileWebProfile.class);
}
