package com.tridium.cloudLink.util;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The software maintenance expiration monitor of the cloud connection service.
 */
@NiagaraType
public class BSMAExpirationMonitor
  extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSMAExpirationMonitor.class);
}
