// Stand-in for the host framework: the serial platform service. Its ports are its BSerialPort
// children, named as the station knows them, each with the OS name of its device.
package com.tridium.platSerial;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.BISerialService;
import javax.baja.serial.PortDeniedException;
import javax.baja.serial.PortNotFoundException;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BSerialPortPlatformService
  extends BAbstractService
  implements BISerialService
{
  public String[] getPortNames()
  {
    BSerialPort[] ports = getChildren(BSerialPort.class);
    String[] names = new String[ports.length];
    for (int i = 0; i < ports.length; i++) names[i] = ports[i].getName();
    return names;
  }

  public BISerialPort openPort(String portName, String owner)
    throws PortNotFoundException, PortDeniedException
  {
    if (!(get(portName) instanceof BSerialPort port)) throw new PortNotFoundException(portName);
    port.open(owner);
    return port;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformService.class);
}
