// Stand-in for the host framework: an agent the web client runs as JavaScript.
package javax.baja.web.js;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;

public interface BIJavaScript
  extends BInterface
{
  JsInfo getJsInfo(Context cx);
}
