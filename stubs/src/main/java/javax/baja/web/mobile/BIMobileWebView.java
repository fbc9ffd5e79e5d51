// Stand-in for the host framework: a view of the mobile web client.
package javax.baja.web.mobile;

import javax.baja.sys.BInterface;

public interface BIMobileWebView
  extends BInterface
{
}
