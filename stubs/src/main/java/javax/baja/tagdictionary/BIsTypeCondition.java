// Stand-in for the host framework: a tag rule condition that holds for the entities of a type
// (subtypes included).
package javax.baja.tagdictionary;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.BTypeSpec;

@NiagaraType
public class BIsTypeCondition
  extends BTagRuleCondition
{
  public static final Property typeSpec = newProperty(0, BTypeSpec.NULL, null);

  public BTypeSpec getTypeSpec() { return (BTypeSpec)get(typeSpec); }
  public void setTypeSpec(BTypeSpec v) { set(typeSpec, v, null); }

  public boolean test(Entity entity)
  {
    return !getTypeSpec().isNull() && Sys.getRegistry().getType(getTypeSpec().toString()) != null
      && entity instanceof BObject o && o.getType().is(getTypeSpec().getResolvedType());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIsTypeCondition.class);
}
