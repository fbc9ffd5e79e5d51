// Stand-in for the host framework: a relation a tag dictionary defines.
package javax.baja.tag;

public interface RelationInfo
{
  String getName();
}
