package com.tridium.ddfSerial.comm.multipleTransaction;

import com.tridium.ddf.comm.multipleTransaction.BDdfMultipleTransactionMgr;
import com.tridium.ddfSerial.comm.BDdfSerialCommunicator;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class is used for implementing DDF based multiple transaction serial communications.
 *
 */
@NiagaraType

/*
 The multiple transactions communicator can have a unique
 instance of the multiple transaction manager only.
 */
@NiagaraProperty(
    name = "transactionManager",
    type = "BDdfTransactionMgr",
    defaultValue = "new BDdfMultipleTransactionMgr()",
    override = true
)
public class BDdfSerialMutCommunicator extends BDdfSerialCommunicator
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "transactionManager"
////////////////////////////////////////////////////////////////

   /**
    * Slot for the <code>transactionManager</code> property.
    * @see com.tridium.ddf.comm.multipleTransaction.BDdfMultipleTransactionMgr
    */
   public static final Property transactionManager = newProperty(0, new BDdfMultipleTransactionMgr(), null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

   @Override
   public Type getType() { return TYPE; }
   /**
    * Loaded from this class so the framework knows it as its own type. Together with the
    * overridden transactionManager slot above, each instance starts with its own new
    * BDdfMultipleTransactionMgr instead of the inherited default manager.
    */
   public static final Type TYPE = Sys.loadType(BDdfSerialMutCommunicator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
