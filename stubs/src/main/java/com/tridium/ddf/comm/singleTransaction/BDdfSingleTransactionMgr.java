// Stand-in for the host framework's ddf driver toolkit: a transaction manager for devices that
// answer one request at a time.
package com.tridium.ddf.comm.singleTransaction;

import com.tridium.ddf.comm.BDdfTransactionMgr;
import com.tridium.ddf.comm.req.BIDdfRequest;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDdfSingleTransactionMgr
  extends BDdfTransactionMgr
{
  public synchronized void requestSent(BIDdfRequest request)
  {
    if (outstanding != null) throw new IllegalStateException("A request is outstanding");
    outstanding = request;
  }

  public synchronized void responseReceived(BIDdfRequest request)
  {
    if (outstanding == request) outstanding = null;
  }

  /** The request waiting for its response, or null. */
  public synchronized BIDdfRequest getOutstandingRequest() { return outstanding; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfSingleTransactionMgr.class);

  private BIDdfRequest outstanding;
}
