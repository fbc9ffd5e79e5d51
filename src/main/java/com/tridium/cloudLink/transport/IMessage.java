package com.tridium.cloudLink.transport;

import java.util.Map;

/**
 * A message a transport sends or receives: its payload bytes and the metadata (headers, topic,
 * properties) that travel with it.
 */
public interface IMessage
{
  /**
   * The size of the message in bytes; the message queues count it against their size limit.
   */
  int getLength();

  byte[] getPayload();

  Map<String, Object> getMetadata();
}
