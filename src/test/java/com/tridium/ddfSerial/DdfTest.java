/*
 * Checks components of a device driver framework: a point extension's read parameters and point
 * id, and how the serial communicators pair with single or multiple transaction managers.
 * request() returns a new anonymous request on each call, and the managers are checked by
 * comparing these objects by identity.
 */
package com.tridium.ddfSerial;

import static org.junit.jupiter.api.Assertions.*;

import javax.baja.sys.Type;

import org.junit.jupiter.api.Test;

import com.tridium.ddf.DdfFacets;
import com.tridium.ddf.comm.multipleTransaction.BDdfMultipleTransactionMgr;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.singleTransaction.BDdfSingleTransactionMgr;
import com.tridium.ddfHttp.identify.BDdfHttpInspectPointId;
import com.tridium.ddfHttp.identify.BDdfHttpInspectReadParams;
import com.tridium.ddfHttp.point.BDdfHttpInspectProxyExt;
import com.tridium.ddfSerial.comm.multipleTransaction.BDdfSerialMutCommunicator;
import com.tridium.ddfSerial.comm.singleTransaction.BDdfSerialSitCommunicator;

class DdfTest
{
  static BIDdfRequest request()
  {
    return new BIDdfRequest() { public Type getType() { return null; } };
  }

  @Test
  void httpInspectExtIdentifiesItsPointAndReadForTheManagers()
  {
    // Two anonymous subclasses show that each instance gets its own point id object rather than a
    // shared one.
    BDdfHttpInspectProxyExt a = new BDdfHttpInspectProxyExt() {}, b = new BDdfHttpInspectProxyExt() {};
    assertInstanceOf(BDdfHttpInspectReadParams.class, a.getReadParameters());
    assertInstanceOf(BDdfHttpInspectPointId.class, a.getPointId());
    assertNotSame(a.getPointId(), b.getPointId());
    assertEquals(DdfFacets.MGR_INCLUDE, a.getFacets(BDdfHttpInspectProxyExt.readParameters));
    assertEquals(2, a.getChildren(com.tridium.ddf.identify.BDdfIdParams.class).length);
  }

  @Test
  void singleTransactionCommunicatorKnowsItsOutstandingRequest()
  {
    BDdfSerialSitCommunicator sit = new BDdfSerialSitCommunicator();
    BIDdfRequest first = request();
    // The single-transaction manager holds one outstanding request. A second send before the
    // response throws IllegalStateException, and the response to the first send clears it back to
    // null.
    sit.getTransactionManager().requestSent(first);
    assertSame(first, sit.getOutstandingRequest());
    assertThrows(IllegalStateException.class, () -> sit.getTransactionManager().requestSent(request()));
    sit.getTransactionManager().responseReceived(first);
    assertNull(sit.getOutstandingRequest());

    // With a multiple-transaction manager swapped into the slot, getOutstandingRequest fails with
    // ClassCastException, so it depends on the single kind.
    sit.set(BDdfSerialSitCommunicator.transactionManager, new BDdfMultipleTransactionMgr());
    assertThrows(ClassCastException.class, sit::getOutstandingRequest);
  }

  @Test
  void eachCommunicatorHasItsOwnManagerOfItsKind()
  {
    BDdfSerialMutCommunicator mut = new BDdfSerialMutCommunicator();
    assertInstanceOf(BDdfMultipleTransactionMgr.class, mut.getTransactionManager());
    // A second communicator gets a different manager instance, so slot defaults are not shared
    // between communicators.
    assertNotSame(mut.getTransactionManager(), new BDdfSerialMutCommunicator().getTransactionManager());
    assertInstanceOf(BDdfSingleTransactionMgr.class, new BDdfSerialSitCommunicator().getTransactionManager());
  }
}
