package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;

/**
 * Sends events; the result is true when they were delivered.
 */
public interface ISendEventHandler
  extends IMessageHandler<Boolean>
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_EVENT_SEND;
  }
}
