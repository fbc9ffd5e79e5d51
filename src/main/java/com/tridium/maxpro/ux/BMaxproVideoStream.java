/*
 * Supplies the video stream agent for maxpro:MaxproCamera objects, and it returns one fixed JsInfo
 * on every request.
 */
package com.tridium.maxpro.ux;

import com.tridium.videoDriver.ux.BIVideoStream;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.JsInfo;

/**
 * The agent annotation attaches this singleton to that camera type.
 */
@NiagaraType(
  agent = @AgentOn(
    types = { "maxpro:MaxproCamera" }
  )
)
@NiagaraSingleton
public class BMaxproVideoStream extends BSingleton
  implements BIVideoStream
{
  public static final BMaxproVideoStream INSTANCE = new BMaxproVideoStream();

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMaxproVideoStream.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  protected BMaxproVideoStream(){}
  // The context is ignored, so every caller gets the same JS_INFO.
  public JsInfo getJsInfo(Context cx){
    return JS_INFO;
  }

  // The script is tied to BMaxproJsBuild.TYPE. It is set after INSTANCE, which works because the
  // empty constructor never reads it.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://maxpro/rc/maxpro/MaxproVideoStream.js"), BMaxproJsBuild.TYPE);
}
