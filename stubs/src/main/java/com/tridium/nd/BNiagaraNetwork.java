// Stand-in for the host framework's niagaraDriver module (not rebuilt): the network of the remote
// stations this station talks to, offered as a service.
package com.tridium.nd;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BNiagaraNetwork
  extends BDeviceNetwork
  implements BIService
{
  /** Whether tags fetched from remote stations are kept, so tag rules surface on them. */
  public static final Property persistFetchedTags = newProperty(0, false, null);

  /** The station of that name, in this network or its folders; null when there is none. */
  public BNiagaraStation getStation(String name) { return find(this, name); }

  private static BNiagaraStation find(BComponent c, String name)
  {
    for (BComponent kid : c.getChildren(BComponent.class))
    {
      BNiagaraStation s = kid instanceof BNiagaraStation st ? (name.equals(st.getName()) ? st : null) : find(kid, name);
      if (s != null) return s;
    }
    return null;
  }

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  public void serviceStarted() {}
  public void serviceStopped() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetwork.class);
}
