// Stand-in for the host framework: a type with one shared instance in its INSTANCE field.
package javax.baja.sys;

public abstract class BSingleton
  extends BObject
{
}
