// Stand-in for the host framework's niagaraDriver module (not rebuilt): a remote station, with the
// gateway to its virtual components.
package com.tridium.nd;

import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.BVirtualGateway;

@NiagaraType
public class BNiagaraStation
  extends BDevice
{
  public static final Property virtual = newProperty(0, new BVirtualGateway(), null);

  public BVirtualGateway getVirtual() { return (BVirtualGateway)get(virtual); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraStation.class);
}
