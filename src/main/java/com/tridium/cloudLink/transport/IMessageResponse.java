package com.tridium.cloudLink.transport;

/**
 * The answer a transport gives for a message it sent.
 */
public interface IMessageResponse
{
  byte[] getPayload();
}
