/*
 * Supplies the browser video stream view as a singleton agent on naxisVideo:AxisVideoCamera,
 * answering getJsInfo with a fixed JsInfo that points at the NAxisVideoStream.js module and ties
 * it to BNAxisVideoJsBuild.TYPE.
 */
package com.tridium.naxisVideo.ux;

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
 * BNAxisVideoStream defines the browser view for the naxisVideo module
 *
 */
@NiagaraType
  (
    agent = @AgentOn
      (
        types = { "naxisVideo:AxisVideoCamera" }
      )
  )
@NiagaraSingleton
public class BNAxisVideoStream
  extends BSingleton
  implements BIVideoStream
{
  protected BNAxisVideoStream() {}

  public Type getType() { return TYPE; }

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // The context is ignored, so every caller gets the same script reference.
    return JS_INFO;
  }

  public static final BNAxisVideoStream INSTANCE = new BNAxisVideoStream();
  public static final Type TYPE = Sys.loadType(BNAxisVideoStream.class);
  
  // Built once at class load, pairing the view script with its build type.
  private static final JsInfo JS_INFO = JsInfo.make(
                        BOrd.make("module://naxisVideo/rc/naxisVideo/NAxisVideoStream.js"),
                        BNAxisVideoJsBuild.TYPE);
}
