/*
 * Describes the search module's minified JavaScript bundle, which each search widget names as its
 * build. It lists the web editors build as the one bundle it depends on.
 */
package com.tridium.search.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

@NiagaraType
@NiagaraSingleton
public class BSearchJsBuild
  extends BJsBuild
{
  public static final BSearchJsBuild INSTANCE = new BSearchJsBuild();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSearchJsBuild.class);

  /**
   * The constructor is private, so widgets point to this build through TYPE and never create one
   * of their own.
   */
  private BSearchJsBuild()
  {
    super(
      "search",                                            // module
      BOrd.make("module://search/rc/search.built.min.js"), // js
      new Type[]{                                          // dependencies
        BWebEditorsJsBuild.TYPE,
      }
    );
  }
}
