// Stand-in for the host framework: a component that answers the web requests whose path begins
// with /<servletName>.
package javax.baja.web;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BWebServlet
  extends BComponent
{
  public static final Property servletName = newProperty(0, "", null);

  public String getServletName() { return getString(servletName); }
  public void setServletName(String v) { setString(servletName, v, null); }

  public abstract void service(WebOp op)
    throws Exception;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebServlet.class);
}
