package com.tridium.cloudLink.msg;

/**
 * The backup the cloud opened.
 */
public interface StartBackupResult
{
  String getBackupId();
}
