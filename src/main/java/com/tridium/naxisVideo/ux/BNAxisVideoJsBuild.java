package com.tridium.naxisVideo.ux;

import com.tridium.videoDriver.ux.BVideoDriverJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

/**
 * BNAxisVideoJsBuild defines the browser view JavaScript
 * library for the naxisVideo module.
 *
 */
@NiagaraType
@NiagaraSingleton
public class BNAxisVideoJsBuild
  extends BJsBuild
{
  private BNAxisVideoJsBuild()
  {
    // The videoDriver build is listed as a dependency so that it loads before this module's
    // bundle.
    super("naxisVideo",                                        // module name
          BOrd.make("module://naxisVideo/rc/naxisVideo.built.min.js"),  // built .min.js file
          new Type[] { BVideoDriverJsBuild.TYPE }  // build dependencies
    );
  }
  
  public Type getType() { return TYPE; }

  /**
   * INSTANCE is created before TYPE is assigned, so the constructor must not read TYPE.
   */
  public static final BNAxisVideoJsBuild INSTANCE = new BNAxisVideoJsBuild();
  public static final Type TYPE = Sys.loadType(BNAxisVideoJsBuild.class);
}
