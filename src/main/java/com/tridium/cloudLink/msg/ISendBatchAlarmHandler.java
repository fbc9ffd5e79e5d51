package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;

/**
 * Sends a batch of alarms; the result is true when it was delivered.
 */
public interface ISendBatchAlarmHandler
  extends IMessageHandler<Boolean>
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_ALARM_SEND;
  }
}
