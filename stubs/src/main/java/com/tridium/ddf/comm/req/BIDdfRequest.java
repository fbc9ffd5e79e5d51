// Stand-in for the host framework's ddf driver toolkit: a request a communicator sends to a device.
package com.tridium.ddf.comm.req;

import javax.baja.sys.BInterface;

public interface BIDdfRequest
  extends BInterface
{
}
