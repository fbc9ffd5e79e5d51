// Stand-in for the host framework: the driver JS build of the framework's web client.
package javax.baja.driver.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

@NiagaraType
@NiagaraSingleton
public final class BDriverJsBuild
  extends BJsBuild
{
  public static final BDriverJsBuild INSTANCE = new BDriverJsBuild();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDriverJsBuild.class);

  private BDriverJsBuild()
  {
    super("driver", BOrd.make("module://driver/rc/driver.built.min.js"), new Type[] { BWebEditorsJsBuild.TYPE });
  }
}
