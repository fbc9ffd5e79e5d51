package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.command.CommandEvent;

import javax.baja.event.BEvent;
import javax.baja.sys.BComponentEvent;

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

  /**
   * Each add puts one event in the batch; the result is the size of the batch so far.
   */
  int add(BEvent event);

  int add(BComponentEvent event);

  int add(CommandEvent event);
}
