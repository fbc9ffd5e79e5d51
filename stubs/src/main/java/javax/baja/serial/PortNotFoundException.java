// Stand-in for the host framework: no serial port of that name.
package javax.baja.serial;

public class PortNotFoundException
  extends Exception
{
  public PortNotFoundException(String msg) { super(msg); }
}
