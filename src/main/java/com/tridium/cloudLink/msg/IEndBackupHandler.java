package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;

/**
 * Closes the backup the cloud opened.
 */
public interface IEndBackupHandler
  extends IMessageHandler<Void>
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_BACKUP_END;
  }

  void add(String backupId);
}
