/*
 * Links the bajaui:Rect type to its browser implementation. The singleton registered by @AgentOn
 * returns from getJsInfo a single JsInfo naming the Rect.js resource in the bajaui module together
 * with BBajauiJsBuild.TYPE.
 */
package com.tridium.bajaui.ux.shape;

import javax.baja.bajaui.ux.BBajauiJsBuild;
import javax.baja.bajaux.BIJavaScriptWidget;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.JsInfo;

@NiagaraType(
  agent = @AgentOn(types = "bajaui:Rect")
)
@NiagaraSingleton
public class BUxRect
  extends BSingleton
  implements BIJavaScriptWidget
{
  protected BUxRect()
  {
  }

  public static final BUxRect INSTANCE = new BUxRect();

  /**
   * No lookup or allocation happens here. The JsInfo was made once when the class initialized, and
   * cx is not consulted.
   */
  public JsInfo getJsInfo(Context cx)
  {
    return JS_INFO;
  }


  ////////////////////////////////////////////////////////////////
// Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Static type reference
   */
  public static final Type TYPE = Sys.loadType(BUxRect.class);

  /////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private static final JsInfo JS_INFO = JsInfo.make(
    BOrd.make("module://bajaui/rc/ux/shape/Rect.js"),
    BBajauiJsBuild.TYPE);
}
