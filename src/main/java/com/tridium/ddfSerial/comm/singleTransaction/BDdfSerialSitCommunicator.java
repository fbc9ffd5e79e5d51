package com.tridium.ddfSerial.comm.singleTransaction;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.singleTransaction.BDdfSingleTransactionMgr;
import com.tridium.ddfSerial.comm.BDdfSerialCommunicator;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *This class is used for implementing drivers where the device supports only one
 *  current communication transaction with a communicator.
 *
 */
@NiagaraType

/*
 The single transaction communicator can have a unique
 instance of the single transaction manager only.
 */
@NiagaraProperty(
    name = "transactionManager",
    type = "BDdfTransactionMgr",
    defaultValue = "new BDdfSingleTransactionMgr()",
    override = true
)
public class BDdfSerialSitCommunicator extends BDdfSerialCommunicator
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "transactionManager"
////////////////////////////////////////////////////////////////

   /**
    * Slot for the <code>transactionManager</code> property.
    * @see com.tridium.ddf.comm.singleTransaction.BDdfSingleTransactionMgr
    */
   public static final Property transactionManager = newProperty(0, new BDdfSingleTransactionMgr(), null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

   @Override
   public Type getType() { return TYPE; }
   /**
    * Type for this class. Its transactionManager slot defaults to a BDdfSingleTransactionMgr, and
    * getOutstandingRequest below depends on that.
    */
   public static final Type TYPE = Sys.loadType(BDdfSerialSitCommunicator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   // Returns the request currently outstanding in the single transaction manager
   public BIDdfRequest getOutstandingRequest()
   {
      // The cast holds only while the transactionManager slot holds a BDdfSingleTransactionMgr. If
      // another manager type is set there, this throws ClassCastException instead of returning a
      // request.
      return ((BDdfSingleTransactionMgr)this.getTransactionManager()).getOutstandingRequest();
   }
}
