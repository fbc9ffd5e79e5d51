package com.tridium.cloudLink.azure.file;

import com.tridium.cloudLink.file.IFileUploadInfo;
import com.tridium.cloudLink.file.IFileUploadStatus;

/**
 * Implementation of the {@link IFileUploadStatus} for Azure calls.
 */
public class AzureFileUploadStatus implements IFileUploadStatus
{
    /**
     * Constructor.
     *
     * @param info A representation of the file upload for which this status
     *     object is being created.
     */
    public AzureFileUploadStatus(IFileUploadInfo info)
    {
        this.info = info;
    }

    @Override
    public IFileUploadInfo getInfo()
    {
        return info;
    }

    @Override
    public Throwable getError()
    {
        return error;
    }

    /**
     * Sets the error that occurred during a file upload.
     *
     * @param error The occurred error.
     */
    public void setError(Throwable error)
    {
        // A null error means success. AzureUpdateFileUploadStatusHandler reports it with status
        // 200 and any non-null error with status 400.
        this.error = error;
    }

    private final IFileUploadInfo info;
    /**
     * This stays null unless setError is called.
     */
    private Throwable error;
}
