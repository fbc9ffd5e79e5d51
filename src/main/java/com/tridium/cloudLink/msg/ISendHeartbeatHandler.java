package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;

/**
 * Sends a heartbeat; the result is true when it was delivered.
 */
public interface ISendHeartbeatHandler
  extends IMessageHandler<Boolean>
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_HEARTBEAT_SEND;
  }
}
