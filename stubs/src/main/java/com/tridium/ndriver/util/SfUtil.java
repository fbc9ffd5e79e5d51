// Stand-in for the host framework: slot facets of the ndriver toolkit's managers.
package com.tridium.ndriver.util;

import javax.baja.sys.BFacets;

public final class SfUtil
{
  private SfUtil() {}

  public static final String MGR_EDIT = "ed";
  public static final String MGR_EDIT_UNSEEN = "ed.un";
  public static final String MGR_INCLUDE = "mgrInclude";

  /** Facets that show the slot in the manager views named by the include string. */
  public static BFacets incl(String include) { return BFacets.make(MGR_INCLUDE, include); }
}
