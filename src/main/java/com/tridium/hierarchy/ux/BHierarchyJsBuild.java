/*
 * Declares the singleton JavaScript build hierarchy-ux, backed by the minified hierarchy built
 * file and depending on the web chart and web editors builds. The other hierarchy UI types in this
 * package name its TYPE in their JsInfo.
 */
package com.tridium.hierarchy.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webchart.ux.BWebChartJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * BHierarchyJsBuild describes a JavaScript built file.
 *
 */
@NiagaraType
@NiagaraSingleton
public class BHierarchyJsBuild extends BJsBuild
{
  /**
   * Only instance, since the constructor is private.
   */
  public static final BHierarchyJsBuild INSTANCE = new BHierarchyJsBuild();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHierarchyJsBuild.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private BHierarchyJsBuild() { super("hierarchy-ux", BOrd.make("module://hierarchy/rc/hierarchy.built.min.js"), new Type[] {BWebChartJsBuild.TYPE, BWebEditorsJsBuild.TYPE}); }
}
