// Stand-in for the host framework: a node of the navigation tree, known by its ord.
package javax.baja.nav;

import javax.baja.naming.BOrd;

public interface BINavNode
{
  BOrd getNavOrd();
}
