// Stand-in for the host framework: the condition of a tag rule, tested on an entity.
package javax.baja.tagdictionary;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;

public abstract class BTagRuleCondition
  extends BComponent
{
  /** True when the rule applies to the entity. */
  public abstract boolean test(Entity entity);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagRuleCondition.class);
}
