/*
 * A marker type for search results widgets; it declares no methods of its own.
 */
package com.tridium.search.ux;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public interface BISearchResultsWidget
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BISearchResultsWidget.class);

}
