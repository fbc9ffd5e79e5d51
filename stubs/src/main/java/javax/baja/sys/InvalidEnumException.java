// Stand-in for the host framework: an ordinal or tag that names no member of a range.
package javax.baja.sys;

public class InvalidEnumException
  extends BajaRuntimeException
{
  public InvalidEnumException(String msg) { super(msg); }
}
