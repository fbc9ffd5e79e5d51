// Stand-in for the host framework: a component that checks where it may be added. BComponent.add
// asks it before the add.
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BServiceContainer;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.LocalizableRuntimeException;

public interface BIRestrictedComponent
{
  /** Throws when the component may not be added under the parent. */
  void checkParentForRestrictedComponent(BComponent parent, Context cx);

  /** The parent must be a service container. */
  static void checkParentIsServiceContainer(BComponent parent, BComponent child)
  {
    if (!(parent instanceof BServiceContainer))
      throw new IllegalParentException("baja", "IllegalParentException", new Object[] { child.getType(), parent.getType() });
  }

  /** A call on behalf of a user must be a super user's; a call with no user is the system's. */
  static void checkContextForSuperUser(BComponent comp, Context cx)
  {
    if (cx != null && cx.getUser() != null && !cx.getUser().isSuperUser())
      throw new LocalizableRuntimeException("baja", "superUserRequired", new Object[] { comp.getType() });
  }
}
