package com.tridium.andoverAC256;

import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The Andover AC256 controller. It is the only legal parent of the print-status readings and the
 * program-reload settings.
 */
@NiagaraType
public class BAndoverDevice
  extends BDevice
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverDevice.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
