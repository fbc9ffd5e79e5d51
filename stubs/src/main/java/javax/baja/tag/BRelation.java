// Stand-in for the host framework: a relation a component holds in a slot of its own: the
// relation's id and the ord of the component at its far end.
package javax.baja.tag;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BRelation
  extends BStruct
  implements Relation
{
  public static final Property relationId = newProperty(0, "", null);
  public static final Property endpointOrd = newProperty(0, BOrd.NULL, null);

  public BRelation() {}

  public BRelation(Id id, BOrd endpoint)
  {
    setString(relationId, id.getQName(), null);
    set(endpointOrd, endpoint, null);
  }

  public Id getId() { return Id.newId(getString(relationId)); }

  /** The component the endpoint ord names, from the component holding the relation. */
  public Entity getEndpoint()
  {
    return (Entity)((BOrd)get(endpointOrd)).get(getParentComponent());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelation.class);
}
