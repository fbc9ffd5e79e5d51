// Stand-in for the host framework: an agent that adds web menu entries for its type.
package javax.baja.webeditors.menu;

import javax.baja.web.js.BIJavaScript;

public interface BIJavaScriptMenuAgent
  extends BIJavaScript
{
}
