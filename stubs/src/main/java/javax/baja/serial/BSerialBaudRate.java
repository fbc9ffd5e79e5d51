// Stand-in for the host framework: the baud rate of a serial line.
package javax.baja.serial;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSerialBaudRate
  extends BSimple
{
  public static BSerialBaudRate make(int baudRate) { return new BSerialBaudRate(baudRate); }

  protected BSerialBaudRate(int baudRate) { this.baudRate = baudRate; }

  public int getBaudRate() { return baudRate; }

  public String toString() { return String.valueOf(baudRate); }

  private final int baudRate;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialBaudRate.class);
}
