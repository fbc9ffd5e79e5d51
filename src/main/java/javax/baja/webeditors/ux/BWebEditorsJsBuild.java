/*
 * Defines a singleton JavaScript build named "webEditors" that points at a minified bundle inside
 * its module and hands the export build's type to the base build class.
 */
package javax.baja.webeditors.ux;

import javax.baja.export.ux.BExportJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

@NiagaraType
@NiagaraSingleton
public class BWebEditorsJsBuild 
         extends BJsBuild
{
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  private BWebEditorsJsBuild()
  {
    // The constructor is private, so INSTANCE is the only object; the array passed here holds
    // exactly one type.
    super("webEditors",
          BOrd.make("module://webEditors/rc/webEditors.built.min.js"),
          new Type[] { BExportJsBuild.TYPE });
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final BWebEditorsJsBuild INSTANCE = new BWebEditorsJsBuild();

  public Type getType() 
  { 
    // Returns the type loaded through Sys for this class.
    return TYPE; 
  }

  public static final Type TYPE = Sys.loadType(BWebEditorsJsBuild.class);

}
