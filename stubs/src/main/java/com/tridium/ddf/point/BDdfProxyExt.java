// Stand-in for the host framework's ddf driver toolkit: the proxy extension of a ddf point, with
// the parameters of its read and of its point's identity.
package com.tridium.ddf.point;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.driver.point.BProxyExt;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDdfProxyExt
  extends BProxyExt
{
  public static final Property readParameters = newProperty(0, new BDdfIdParams(), null);
  public static final Property pointId = newProperty(0, new BDdfIdParams(), null);

  public BDdfIdParams getReadParameters() { return (BDdfIdParams)get(readParameters); }
  public BDdfIdParams getPointId() { return (BDdfIdParams)get(pointId); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfProxyExt.class);
}
