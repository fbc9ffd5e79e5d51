package com.tridium.cloudLink.file;

/**
 * Where and how the cloud lets a file be uploaded, as the start of an upload answers it.
 */
public interface IFileUploadInfo
{
  /**
   * The address the file is uploaded to, with the access it is uploaded under.
   */
  String getUrl();

  /**
   * The id the cloud knows the upload by; the end of the upload names it.
   */
  String getCorrelationId();
}
