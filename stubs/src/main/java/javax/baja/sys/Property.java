// Stand-in for the host framework: a slot that stores a value.
package javax.baja.sys;

public class Property
  extends Slot
{
  Property(String name, int flags, BValue defaultValue, BFacets facets, Class<?> declaringClass)
  {
    super(name, flags, facets, declaringClass);
    this.defaultValue = defaultValue;
  }

  public BValue getDefaultValue() { return defaultValue; }

  /** The type of the value this property holds by default. */
  public Type getType() { return defaultValue.getType(); }

  final BValue defaultValue;
}
