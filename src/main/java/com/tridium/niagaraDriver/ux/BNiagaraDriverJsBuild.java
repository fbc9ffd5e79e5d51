/*
 * Registers the niagaraDriver module's minified JavaScript bundle as a singleton build and
 * declares the BQL, driver and web editor builds as its dependencies.
 */
package com.tridium.niagaraDriver.ux;

import com.tridium.bql.fe.BBqlJsBuild;

import javax.baja.driver.ux.BDriverJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * BNiagaraDriverJsBuild represents the niagaraDriver js file.
 */
@NiagaraType
@NiagaraSingleton
public class BNiagaraDriverJsBuild
  extends BJsBuild
{
  /**
   * Protected so that INSTANCE is the usual way to get this build; the Type array lists the builds
   * this bundle depends on.
   */
  protected BNiagaraDriverJsBuild()
  {
    super("niagaraDriver", BOrd.make("module://niagaraDriver/rc/niagaraDriver.built.min.js"), 
      new Type[]{BBqlJsBuild.TYPE, BDriverJsBuild.TYPE, BWebEditorsJsBuild.TYPE});
  }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public static final BNiagaraDriverJsBuild INSTANCE = new BNiagaraDriverJsBuild();

  @Override
  public Type getType() { return TYPE; }
  /**
   * Loaded once from the class and returned by getType for every instance.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraDriverJsBuild.class);
}
