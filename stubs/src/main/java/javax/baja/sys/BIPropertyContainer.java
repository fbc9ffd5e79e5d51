// Stand-in for the host framework: a value that takes dynamic properties.
package javax.baja.sys;

public interface BIPropertyContainer
  extends BInterface
{
  Property add(String name, BValue value, int flags, BFacets facets, Context cx);
}
