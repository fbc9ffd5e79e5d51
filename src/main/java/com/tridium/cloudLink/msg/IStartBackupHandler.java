package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.backup.BCloudBackupRetentionPolicy;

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

  /**
   * Adds the notes and retention policy of the backup, and the name of the user who started it.
   */
  void add(String notes, BCloudBackupRetentionPolicy retentionPolicy, String userName);
}
