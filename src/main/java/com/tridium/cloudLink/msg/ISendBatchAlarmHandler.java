package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;

import javax.baja.alarm.BAlarmRecord;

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

  /**
   * Adds an alarm; the result is the size of the batch so far.
   */
  int add(BAlarmRecord alarm);

  boolean hasData();
}
