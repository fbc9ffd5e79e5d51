package com.tridium.cloudLink.transport;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base of the transports that hold no connection: each message is a request of its own.
 */
@NiagaraType
public abstract class BAbstractConnectionlessTransport
  extends BAbstractTransport
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractConnectionlessTransport.class);
}
