package com.tridium.cloudLink.azure.file;

import com.azure.core.http.HttpPipelineCallContext;
import com.azure.core.http.HttpPipelineNextPolicy;
import com.azure.core.http.HttpPipelinePosition;
import com.azure.core.http.HttpResponse;
import com.azure.core.http.policy.FixedDelayOptions;
import com.azure.core.http.policy.HttpPipelinePolicy;
import com.azure.core.http.policy.RetryOptions;
import com.azure.core.http.rest.Response;
import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobAsyncClient;
import com.azure.storage.blob.BlobClientBuilder;
import com.azure.storage.blob.models.BlockBlobItem;
import com.azure.storage.blob.options.BlockBlobSimpleUploadOptions;
import com.azure.storage.blob.specialized.BlockBlobAsyncClient;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.file.IFileUploadInfo;
import com.tridium.cloudLink.file.IFileUploadStatus;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import reactor.core.publisher.Mono;

/**
 * Implementation of the {@link FileUploader} class for use with Azure Blob
 * Storage.
 */
public class AzureBlobFileUploader extends FileUploader
{
    /**
     * Constructor
     *
     * @param channel The channel object to use when uploading the file.
     */
    public AzureBlobFileUploader(BAbstractClientChannel channel)
    {
        super(channel);
        // The same retry count sets the SDK retry limit and the "Attempt n / total" log text
        // below, so the total number of attempts is numRetries + 1.
        numRetries = channel.getChannelConfig().getTransport(IStartFileUploadHandler.getOperationId())
            .getMessageRetries();
    }

    /**
     * Upload the file, as indicated on the BFileUploader.
     *
     * @param request The request object to use when getting the URL to use to
     *     upload the file.
     * @param uploadInfo A file upload info object obtained from the Azure
     *     SAS token retrieved using the request object.
     *
     * @return A completable future for the details of the file upload.
     */
    protected CompletableFuture<IFileUploadStatus> doUpload(FileUploadRequest request, IFileUploadInfo uploadInfo)
    {
        CompletableFuture<IFileUploadStatus> statusFuture = new CompletableFuture<>();
        AzureFileUploadStatus status = new AzureFileUploadStatus(uploadInfo);
        try
        {
            HashMap<String, String> metadataHashMap = new HashMap<>();
            for (Map.Entry<String, Object> entry : request.getMetadata().entrySet())
            {
                // Metadata values must be Strings; any other type fails this cast before the
                // upload starts.
                metadataHashMap.put(entry.getKey(), (String) entry.getValue());
            }
            File source = new File(request.getFileName());
            // The client is built and the file is read with this code's own permissions. Only
            // checked exceptions come back wrapped in PrivilegedActionException and are caught
            // below.
            AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
                BlobAsyncClient blobClient = new BlobClientBuilder()
                    .endpoint(uploadInfo.getUrl())
                    .addPolicy(getCustomRetryEventHandlerPolicy(request.getFileName()))
                    .retryOptions(new RetryOptions(new FixedDelayOptions(numRetries, RETRY_DELAY)))
                    .buildAsyncClient();

                BlockBlobAsyncClient blockBlobClient = blobClient.getBlockBlobAsyncClient();
                BlockBlobSimpleUploadOptions uploadOptions = new BlockBlobSimpleUploadOptions(
                    BinaryData.fromFile(source.toPath())).setMetadata(metadataHashMap);
                CompletableFuture<Response<BlockBlobItem>> uploadFuture = blockBlobClient.uploadWithResponse(
                    uploadOptions).toFuture();
                // The upload completes asynchronously, after doUpload has returned. A success
                // always yields a status with no error set, and a failure completes the future
                // exceptionally instead.
                uploadFuture.whenComplete((resp, err) -> {
                    if (err != null)
                    {
                        statusFuture.completeExceptionally(err);
                    }
                    else
                    {
                        statusFuture.complete(status);
                    }
                });
                // A PrivilegedExceptionAction<Void> has nothing to return.
                return null;
            });
        }
        catch (PrivilegedActionException ex)
        {
            // The cause is attached only when FINE logging is enabled, so the warning stays one
            // line otherwise.
            log.log(Level.WARNING, String.format("Error uploading file %s.", request.getFileName()),
                log.isLoggable(Level.FINE) ? ex.getCause() : null);
            // The wrapper is removed so callers see the exception thrown inside the action.
            statusFuture.completeExceptionally(ex.getCause());
        }
        return statusFuture;
    }

    /**
     * Manually added an HttpPipelinePolicy object to the blob client.  This
     * particular object gets called per retry, so that we can log messages when
     * there is a retry and indicate in the station which attempt the
     * BAzureBlobUploader is on.
     *
     * @param filename The file name to indicate in the station log output to
     *     indicate which file we are reporting on.
     */
    private HttpPipelinePolicy getCustomRetryEventHandlerPolicy(String filename)
    {
        return new HttpPipelinePolicy()
        {
            @Override
            public Mono<HttpResponse> process(HttpPipelineCallContext context, HttpPipelineNextPolicy nextPolicy)
            {
                // This check is needed because we only want to report
                // failures, not successful retries.
                Integer attemptNumber = context.getData("requestRetryCount")
                    .map(o -> (Integer) o)
                    .orElse(0);
                // A missing count reads as 0, and the first try counts as 1, so only the second
                // and later tries are logged.
                if (attemptNumber > 1)
                {
                    log.info(String.format(
                        "Previous attempt to upload %s failed; retrying now (Attempt %d / %d)",
                        filename,
                        attemptNumber,
                        numRetries + 1
                    ));
                }
                return nextPolicy.process();
            }

            @Override
            public HttpPipelinePosition getPipelinePosition()
            {
                // PER_RETRY runs this policy on every attempt, after the retry policy has set the
                // count it reads.
                return HttpPipelinePosition.PER_RETRY;
            }
        };
    }

    private final int numRetries;
    /**
     * For example, with numRetries 3 there are up to 4 attempts and 3 minutes of waiting in total,
     * not counting transfer time.
     */
    private static final Duration RETRY_DELAY = Duration.ofMinutes(1);
}
