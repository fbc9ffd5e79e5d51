/*
 * Declares the bajaui JavaScript build as a singleton BJsBuild. Its constructor names the build
 * "bajaui", points it at the minified bundle in the module, and passes three other build types;
 * the shape agents cite this class's TYPE in their JsInfo.
 */
package javax.baja.bajaui.ux;

import com.tridium.gx.ux.BGxJsBuild;

import javax.baja.converters.ux.BConvertersJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

@NiagaraType
@NiagaraSingleton
public class BBajauiJsBuild
  extends BJsBuild
{
  private BBajauiJsBuild()
  {
    // Reading the three TYPE fields here initializes those build classes, if that has not already
    // happened, while INSTANCE is being created.
    super("bajaui", BOrd.make("module://bajaui/rc/bajaui.built.min.js"),
      new Type[]{
        BConvertersJsBuild.TYPE,
        BGxJsBuild.TYPE,
        BWebEditorsJsBuild.TYPE
      });
  }

  public static final BBajauiJsBuild INSTANCE = new BBajauiJsBuild();

  ////////////////////////////////////////////////////////////////
// Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Static type reference
   */
  public static final Type TYPE = Sys.loadType(BBajauiJsBuild.class);
}
