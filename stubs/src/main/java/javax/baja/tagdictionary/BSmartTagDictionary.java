// Stand-in for the host framework: a tag dictionary whose rules tag entities.
package javax.baja.tagdictionary;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSmartTagDictionary
  extends BComponent
{
  public static final Property namespace = newProperty(0, "", null);
  public static final Property tagRules = newProperty(0, new BComponent(), null);

  public String getNamespace() { return getString(namespace); }
  public BComponent getTagRules() { return (BComponent)get(tagRules); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSmartTagDictionary.class);
}
