/*
 * Declares the history module's JavaScript build as a singleton. The build is named "history" and
 * points at a minified bundle in that module. It is tied to the web-editor and BQL build types,
 * and other classes can refer to it through its TYPE.
 */
package com.tridium.history.ux;

import com.tridium.bql.fe.BBqlJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * History Js Build.
 *
 */
@NiagaraType
@NiagaraSingleton
public class BHistoryJsBuild extends BJsBuild
{
  /**
   * The constructor is private, so the INSTANCE field below is the only object of this class.
   */
  private BHistoryJsBuild()
  {
    // The type array names the two other builds this build is declared against.
    super("history",
      BOrd.make("module://history/rc/history.built.min.js"),
      new Type[] { BWebEditorsJsBuild.TYPE, BBqlJsBuild.TYPE });
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final BHistoryJsBuild INSTANCE = new BHistoryJsBuild();

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryJsBuild.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
