// Stand-in for the host framework: the port a server of the station listens on.
package javax.baja.net;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BServerPort
  extends BStruct
{
  public static final Property publicServerPort = newProperty(0, 0, null);

  public BServerPort() {}

  public BServerPort(int port) { setPublicServerPort(port); }

  public int getPublicServerPort() { return getInt(publicServerPort); }
  public void setPublicServerPort(int v) { setInt(publicServerPort, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerPort.class);
}
