/*
 * Defines the single JavaScript build for the maxpro module: it points at the module's minified
 * bundle and names the video driver's build as the one build it depends on.
 */
package com.tridium.maxpro.ux;

import com.tridium.videoDriver.ux.BVideoDriverJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

@NiagaraType
@NiagaraSingleton
public class BMaxproJsBuild extends BJsBuild {

  public static final BMaxproJsBuild INSTANCE = new BMaxproJsBuild();

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMaxproJsBuild.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  private BMaxproJsBuild()
  {
    // The private constructor keeps INSTANCE as the only object, and the Type array lists the
    // builds this one depends on.
    super("maxpro", BOrd.make("module://maxpro/rc/maxpro.built.min.js"), new Type[] { BVideoDriverJsBuild.TYPE });
  }

}
