package com.tridium.cloudLink.transport;

/**
 * Reads a routing key (such as a message key or a correlation id) from an inbound message.
 */
public interface IGetMessageKey<T extends IMessage>
{
  String getKey(T message);
}
