// Stand-in for the host framework: the script of a web agent and the build that bundles it.
package javax.baja.web.js;

import javax.baja.naming.BOrd;
import javax.baja.sys.Type;

public final class JsInfo
{
  public static JsInfo make(BOrd jsOrd) { return new JsInfo(jsOrd, null); }

  public static JsInfo make(BOrd jsOrd, Type buildType) { return new JsInfo(jsOrd, buildType); }

  private JsInfo(BOrd jsOrd, Type buildType)
  {
    this.jsOrd = jsOrd;
    this.buildType = buildType;
  }

  public BOrd getJsOrd() { return jsOrd; }

  /** The JsBuild type that bundles the script, or null. */
  public Type getBuildType() { return buildType; }

  public String toString() { return jsOrd + (buildType == null ? "" : " in " + buildType); }

  private final BOrd jsOrd;
  private final Type buildType;
}
