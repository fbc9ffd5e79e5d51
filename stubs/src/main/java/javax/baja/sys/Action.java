// Stand-in for the host framework: a slot that runs the component's do<Name> method.
package javax.baja.sys;

public class Action
  extends Slot
{
  Action(String name, int flags, BValue parameterDefault, BFacets facets, Class<?> declaringClass)
  {
    super(name, flags, facets, declaringClass);
    this.parameterDefault = parameterDefault;
  }

  public BValue getParameterDefault() { return parameterDefault; }
  public Type getParameterType() { return parameterDefault == null ? null : parameterDefault.getType(); }

  final BValue parameterDefault;
}
