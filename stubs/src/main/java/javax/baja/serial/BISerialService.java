// Stand-in for the host framework: the station service that hands out serial ports.
package javax.baja.serial;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BISerialService
  extends BInterface
{
  /** The port of that name, opened for the owner until it is closed. */
  BISerialPort openPort(String portName, String owner)
    throws PortNotFoundException, PortDeniedException;

  Type TYPE = Sys.loadType(BISerialService.class);
}
