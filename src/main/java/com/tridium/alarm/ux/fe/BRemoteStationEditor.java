/*
 * Provides a singleton that points the web UI at a JavaScript field editor module bundled in the
 * alarm build. By implementing the mini form factor and offline interfaces, the type declares that
 * it supports those modes, and getJsInfo returns one fixed JsInfo.
 */
package com.tridium.alarm.ux.fe;

import com.tridium.alarm.ux.BAlarmJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BRemoteStationEditor is the JavaScript field editor for a remote station,
 * served from the alarm JS build.
 */
@NiagaraType
@NiagaraSingleton
public final class BRemoteStationEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{
  public final static BRemoteStationEditor INSTANCE = new BRemoteStationEditor();

  private BRemoteStationEditor() {}

  public JsInfo getJsInfo(Context cx) { return jsInfo; }

  /**
   * This value is created once when the class loads and returned for every context. It pairs the
   * editor module's ord with the alarm build type.
   */
  private final static JsInfo jsInfo = JsInfo.make(
    BOrd.make("module://alarm/rc/fe/RemoteStationEditor.js"), BAlarmJsBuild.TYPE);

//region Type
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BRemoteStationEditor.class);
//endregion
}
