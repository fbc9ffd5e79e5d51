// Stand-in for the host framework: no class carries the asked type spec.
package javax.baja.sys;

public class TypeNotFoundException
  extends BajaRuntimeException
{
  public TypeNotFoundException(String msg) { super(msg); }
}
