// Stand-in for the host framework's SNMP driver: the network, receiving requests and traps on its
// two ports.
package com.tridium.snmp;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.net.BServerPort;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BSnmpNetwork
  extends BDeviceNetwork
{
  public static final Property snmpReceivePort = newProperty(0, new BServerPort(161), null);
  public static final Property snmpReceiveTrapsPort = newProperty(0, new BServerPort(162), null);

  public BServerPort getSnmpReceivePort() { return (BServerPort)get(snmpReceivePort); }
  public BServerPort getSnmpReceiveTrapsPort() { return (BServerPort)get(snmpReceiveTrapsPort); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpNetwork.class);
}
