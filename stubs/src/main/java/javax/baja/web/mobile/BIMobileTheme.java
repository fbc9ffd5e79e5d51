// Stand-in for the host framework: a theme of the mobile web client, the style sheets its pages
// link to.
package javax.baja.web.mobile;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;

public interface BIMobileTheme
  extends BInterface
{
  BOrd[] getCssResources(BMobileWebProfile profile, BIMobileWebView view, Context cx);
}
