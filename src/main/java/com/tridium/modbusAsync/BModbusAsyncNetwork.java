package com.tridium.modbusAsync;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The Modbus async network, the root of its device folders.
 */
@NiagaraType
public class BModbusAsyncNetwork
  extends BDeviceNetwork
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusAsyncNetwork.class);
}
