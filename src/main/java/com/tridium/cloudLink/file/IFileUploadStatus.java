package com.tridium.cloudLink.file;

/**
 * How an upload ended: the upload it belongs to and the error it failed with, or null.
 */
public interface IFileUploadStatus
{
  IFileUploadInfo getInfo();

  Throwable getError();
}
