package com.tridium.cloudLink.util;

/**
 * Called when the cloud connection service is ready: its descendants have started and its config
 * factories are registered.
 */
public interface ICCSReady
{
  void onCCSReady();
}
