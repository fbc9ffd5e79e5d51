// Stand-in for the host framework: the converters JS build of the framework's web client.
package javax.baja.converters.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

@NiagaraType
@NiagaraSingleton
public final class BConvertersJsBuild
  extends BJsBuild
{
  public static final BConvertersJsBuild INSTANCE = new BConvertersJsBuild();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConvertersJsBuild.class);

  private BConvertersJsBuild()
  {
    super("converters", BOrd.make("module://converters/rc/converters.built.min.js"), new Type[0]);
  }
}
