package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.file.IFileUploadInfo;

/**
 * Asks the cloud where to upload a file; the result tells the uploader.
 */
public interface IStartFileUploadHandler
  extends IMessageHandler<IFileUploadInfo>
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_FILE_START_UPLOAD;
  }

  /**
   * Names the local file to upload.
   */
  int add(String localFilePath);
}
