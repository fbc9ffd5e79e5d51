// Stand-in for the host framework's ddf driver toolkit: a transaction manager for devices that
// answer several requests at once.
package com.tridium.ddf.comm.multipleTransaction;

import java.util.ArrayList;
import java.util.List;

import com.tridium.ddf.comm.BDdfTransactionMgr;
import com.tridium.ddf.comm.req.BIDdfRequest;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDdfMultipleTransactionMgr
  extends BDdfTransactionMgr
{
  public synchronized void requestSent(BIDdfRequest request) { outstanding.add(request); }

  public synchronized void responseReceived(BIDdfRequest request) { outstanding.remove(request); }

  public synchronized BIDdfRequest[] getOutstandingRequests() { return outstanding.toArray(new BIDdfRequest[0]); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfMultipleTransactionMgr.class);

  private final List<BIDdfRequest> outstanding = new ArrayList<>();
}
