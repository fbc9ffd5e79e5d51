package com.tridium.cloudLink.transport;

/**
 * Told when a connected transport connects or loses its connection.
 */
public interface IConnectionCallback
{
  void onConnect();

  void onDisconnect();
}
