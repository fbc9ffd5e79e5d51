// Stand-in for the host framework's ddf driver toolkit: matches the requests a communicator sends
// with the responses that come back.
package com.tridium.ddf.comm;

import com.tridium.ddf.comm.req.BIDdfRequest;

import javax.baja.sys.BComponent;

public abstract class BDdfTransactionMgr
  extends BComponent
{
  /** Notes a request as sent and waiting for its response. */
  public abstract void requestSent(BIDdfRequest request);

  /** Ends the transaction of the request whose response came back. */
  public abstract void responseReceived(BIDdfRequest request);
}
