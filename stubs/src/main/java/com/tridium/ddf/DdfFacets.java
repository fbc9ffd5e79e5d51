// Stand-in for the host framework's ddf driver toolkit: slot facets its manager views read.
package com.tridium.ddf;

import javax.baja.sys.BFacets;

public final class DdfFacets
{
  private DdfFacets() {}

  /** Shows the slot in the point and device manager views. */
  public static final BFacets MGR_INCLUDE = BFacets.make("mgrInclude", true);
}
