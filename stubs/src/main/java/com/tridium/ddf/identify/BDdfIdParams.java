// Stand-in for the host framework's ddf driver toolkit: the parameters that identify a device, a
// point or a read to the driver; each driver extends it with its own.
package com.tridium.ddf.identify;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDdfIdParams
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfIdParams.class);
}
