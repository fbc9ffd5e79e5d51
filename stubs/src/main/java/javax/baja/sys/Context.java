// Stand-in for the host framework: what a call is made on behalf of.
package javax.baja.sys;

import javax.baja.user.BUser;

public interface Context
{
  Context NULL = new BasicContext();

  default BUser getUser() { return null; }

  default BFacets getFacets() { return BFacets.NULL; }
}
