package com.tridium.ddfSerial.comm;

import com.tridium.ddf.comm.BDdfTransactionMgr;
import com.tridium.ddf.comm.singleTransaction.BDdfSingleTransactionMgr;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfSerialCommunicator is the base of the ddf communicators over a serial port. Its transaction
 * manager matches the requests sent with the responses received.
 */
@NiagaraType
public abstract class BDdfSerialCommunicator
  extends BComponent
{
  public static final Property transactionManager = newProperty(0, new BDdfSingleTransactionMgr(), null);

  public BDdfTransactionMgr getTransactionManager() { return (BDdfTransactionMgr)get(transactionManager); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfSerialCommunicator.class);
}
