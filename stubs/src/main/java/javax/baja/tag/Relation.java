// Stand-in for the host framework: a relation of an entity: its id and the entity at its far end.
package javax.baja.tag;

public interface Relation
{
  Id getId();

  Entity getEndpoint();
}
