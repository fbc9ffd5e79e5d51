// Stand-in for the host framework: the serial port is held by another owner.
package javax.baja.serial;

public class PortDeniedException
  extends Exception
{
  public PortDeniedException(String msg) { super(msg); }
}
