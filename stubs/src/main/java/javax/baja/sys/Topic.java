// Stand-in for the host framework: a slot whose events reach the component's subscribers.
package javax.baja.sys;

public class Topic
  extends Slot
{
  Topic(String name, int flags, BFacets facets, Class<?> declaringClass)
  {
    super(name, flags, facets, declaringClass);
  }
}
