// Stand-in for the host framework: the export JS build of the framework's web client.
package javax.baja.export.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

@NiagaraType
@NiagaraSingleton
public final class BExportJsBuild
  extends BJsBuild
{
  public static final BExportJsBuild INSTANCE = new BExportJsBuild();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExportJsBuild.class);

  private BExportJsBuild()
  {
    super("export", BOrd.make("module://export/rc/export.built.min.js"), new Type[0]);
  }
}
