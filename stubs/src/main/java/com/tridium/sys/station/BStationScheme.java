// Stand-in for the host framework: the "station" ord scheme, which resolves to the running
// station.
package com.tridium.sys.station;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BStationScheme
  extends BOrdScheme
{
  public static final BStationScheme INSTANCE = new BStationScheme();

  private BStationScheme() { super("station"); }

  public OrdTarget resolve(OrdTarget base, OrdQuery query) { return new OrdTarget(base, BOrd.make("station:").get()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationScheme.class);
}
