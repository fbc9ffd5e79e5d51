package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;

import java.io.OutputStream;

/**
 * Sends the backup itself: the station backup is written to its stream.
 */
public interface IBackupHandler
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_BACKUP_SEND;
  }

  OutputStream getStream();
}
