package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;

/**
 * Starts a backup; the result names the backup the cloud opened.
 */
public interface IStartBackupHandler
  extends IMessageHandler<StartBackupResult>
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_BACKUP_START;
  }
}
