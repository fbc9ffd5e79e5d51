package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.transport.IMessage;

/**
 * Builds the message a transport sends.
 */
public interface IMessageBuilder
{
  /**
   * The message; a handler that sends in batches is told whether this is the last one.
   */
  IMessage toMessage(boolean isFinal);

  /**
   * The message as the only one.
   */
  default IMessage toMessage()
  {
    return toMessage(true);
  }
}
