package com.tridium.platMstp;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.serial.BSerialBaudRate;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A setting of the coprocessor's port that is no line speed. cdcNormal puts the port back to its
 * normal (CDC) use once the coprocessor has left coprocessor mode; its number is only a marker.
 */
@NiagaraType
public final class BBacnetMstpSpecialBaudRate
  extends BSerialBaudRate
{
  public static final BBacnetMstpSpecialBaudRate cdcNormal = new BBacnetMstpSpecialBaudRate(0);

  private BBacnetMstpSpecialBaudRate(int marker)
  {
    super(marker);
  }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BBacnetMstpSpecialBaudRate.class);
}
