// Stand-in for the host framework: a rule of a smart tag dictionary: its condition (a child
// BTagRuleCondition) and the tags it gives the entities that meet it.
package javax.baja.tagdictionary;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTagRule
  extends BComponent
{
  public static final Property tagList = newProperty(0, new BComponent(), null);

  public BComponent getTagList() { return (BComponent)get(tagList); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagRule.class);
}
