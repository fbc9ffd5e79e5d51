// Stand-in for the host framework: a web widget agent.
package javax.baja.bajaux;

import javax.baja.web.js.BIJavaScript;

public interface BIJavaScriptWidget
  extends BIJavaScript
{
}
