package com.tridium.bql.fe;

import javax.baja.bajaui.ux.BBajauiJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * A JsBuild for the Bql module, providing the built file containing the module's js code.
 *
 */
@NiagaraType
@NiagaraSingleton
public class BBqlJsBuild extends BJsBuild {

  /**
   * Builds on the webEditors and bajaui builds.
   */
  private BBqlJsBuild()
  {
    // Registers under the id "bql" with the minified built file. The two build types passed here
    // are the builds this one depends on.
    super("bql", BOrd.make("module://bql/rc/bql.built.min.js"), new Type[] {BWebEditorsJsBuild.TYPE, BBajauiJsBuild.TYPE});
  }

  /** {@inheritDoc} */
  @Override public Type getType() { return TYPE; }

  /**
   * INSTANCE is created before TYPE is assigned, so anything the constructor calls sees TYPE as
   * null.
   */
  public static final BBqlJsBuild INSTANCE = new BBqlJsBuild();
  public static final Type TYPE = Sys.loadType(BBqlJsBuild.class);
}
