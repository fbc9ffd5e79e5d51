// Stand-in for the host framework's Modbus TCP slave driver: the network, serving Modbus TCP on
// its port.
package com.tridium.modbusTcpSlave;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.net.BServerPort;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BModbusTcpSlaveNetwork
  extends BDeviceNetwork
{
  public static final Property port = newProperty(0, new BServerPort(502), null);

  public BServerPort getPort() { return (BServerPort)get(port); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusTcpSlaveNetwork.class);
}
