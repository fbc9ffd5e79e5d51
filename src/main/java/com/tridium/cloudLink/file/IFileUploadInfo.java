package com.tridium.cloudLink.file;

/**
 * Where and how the cloud lets a file be uploaded, as the start of an upload answers it.
 */
public interface IFileUploadInfo
{
}
