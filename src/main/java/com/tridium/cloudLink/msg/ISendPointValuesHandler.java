package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;

/**
 * Sends point values; the result is true when they were delivered.
 */
public interface ISendPointValuesHandler
  extends IMessageHandler<Boolean>
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_POINT_SEND;
  }
}
