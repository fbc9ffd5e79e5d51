// Stand-in for the host framework: a cursor that cannot go on.
package javax.baja.sys;

public class CursorException
  extends BajaRuntimeException
{
  public CursorException(String msg) { super(msg); }
}
