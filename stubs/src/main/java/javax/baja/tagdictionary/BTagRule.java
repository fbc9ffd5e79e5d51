// Stand-in for the host framework: a rule of a smart tag dictionary: its conditions (BTagRuleCondition
// children, all of which must hold) and the tags (tagList's BTagInfo children) it gives the entities
// that meet them.
package javax.baja.tagdictionary;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;

@NiagaraType
public class BTagRule
  extends BComponent
{
  public static final Property tagList = newProperty(0, new BComponent(), null);

  public BComponent getTagList() { return (BComponent)get(tagList); }

  public boolean test(Entity entity)
  {
    BTagRuleCondition[] conditions = getChildren(BTagRuleCondition.class);
    for (BTagRuleCondition c : conditions)
    {
      if (!c.test(entity)) return false;
    }
    return conditions.length > 0;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagRule.class);
}
