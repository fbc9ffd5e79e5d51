package com.tridium.cloudLink.transport;

/**
 * Receives an inbound message routed to it by a connected transport.
 */
public interface IMessageCallback
{
  void onMessage(IMessage message);
}
