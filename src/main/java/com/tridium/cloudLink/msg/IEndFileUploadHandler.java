package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.file.IFileUploadStatus;

/**
 * Tells the cloud how a file upload ended.
 */
public interface IEndFileUploadHandler
  extends IMessageHandler<Void>
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_FILE_END_UPLOAD;
  }

  int add(IFileUploadStatus status);
}
