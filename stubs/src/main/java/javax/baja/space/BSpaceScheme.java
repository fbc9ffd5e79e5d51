// Stand-in for the host framework: an ord scheme whose queries resolve within a space, the one
// the base is (or the running station's component space) when it is of the scheme's space type.
package javax.baja.space;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSpaceScheme
  extends BOrdScheme
{
  protected BSpaceScheme(String id) { super(id); }

  public abstract Type getSpaceType();

  /** The scheme of the spaces below this scheme's in navigation. */
  protected String getNavChildSpaceId() { return null; }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BObject b = base.get();
    BSpace space = b instanceof BSpace s ? s : Sys.getStation() == null ? null : new BComponentSpace(Sys.getStation());
    if (space == null || !space.getType().is(getSpaceType())) throw new UnresolvedException("No " + getSpaceType() + " for " + query);
    return resolve(base, query, space);
  }

  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query, BSpace space);

  /** The session the object is reached through, or null for this station's own objects. */
  protected BISession toSession(BObject obj) { return obj instanceof BISession s ? s : null; }
}
