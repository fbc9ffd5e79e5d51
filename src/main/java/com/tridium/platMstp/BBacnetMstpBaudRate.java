package com.tridium.platMstp;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.serial.BSerialBaudRate;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The baud rate of an MS/TP line, set on the coprocessor's port and handed to the coprocessor.
 */
@NiagaraType
public final class BBacnetMstpBaudRate
  extends BSerialBaudRate
{
  public static BBacnetMstpBaudRate make(int baudRate)
  {
    return new BBacnetMstpBaudRate(baudRate);
  }

  private BBacnetMstpBaudRate(int baudRate)
  {
    super(baudRate);
  }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BBacnetMstpBaudRate.class);
}
