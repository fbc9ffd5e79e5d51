package com.tridium.cloudLink.azure.msg;

import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.azure.file.AzureFileUploadInfo;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.IFileUploadInfo;
import com.tridium.cloudLink.file.IUploadChannelConfig;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the {@link IStartFileUploadHandler} for Azure APIs.
 */
public class AzureGetSasUrlHandler implements IStartFileUploadHandler
{
    /**
     * Constructor.
     *
     * @param config The {@link BChannelConfig} config for the channel for which
     *     this handler will get messages.
     */
    public AzureGetSasUrlHandler(BChannelConfig config)
    {
        // The connection info name only exists on IUploadChannelConfig, so any other config makes
        // construction fail.
        if (!(config instanceof IUploadChannelConfig))
        {
            log.info("unable to get authentication info identifier for file upload");
            throw new RuntimeException("unable to get authentication info identifier for file upload");
        }

        BAbstractClientAuthenticator authenticator = config.getAuthenticator(
            IStartFileUploadHandler.getOperationId());
        try
        {
            // Connection info is read once, here. Every later toMessage call uses this same map,
            // so values that change afterwards are not seen.
            AccessController.doPrivileged((PrivilegedAction<CompletableFuture>) () -> {
                Map<String, String> connectionInfo = authenticator.getConnectionInfo(
                    ((IUploadChannelConfig) config).getConnectionInfoName());
                // The keys "hostName", "id" and "token" are expected. A missing key yields null,
                // which String.format writes as "null".
                hubNameSupplier = () -> connectionInfo.get("hostName");
                systemIdSupplier = () -> connectionInfo.get("id");
                sasTokenSupplier = () -> connectionInfo.get("token");
                return null;
            });
        }
        catch (Exception ex)
        {
            log.log(Level.INFO, "unable to get authentication info for file upload",
                log.isLoggable(Level.FINE) ? ex : null);
            throw new RuntimeException("unable to get authentication info for file upload", ex);
        }
    }

    /**
     * Sets the blob name for this message to the file name of the given path.
     * Always returns 0 as the index.
     *
     * @param localFilePath The file path of the file that is being uploaded.
     * @return 0 (must always be 0)
     */
    @Override
    public int add(String localFilePath)
    {
        // Each call replaces the previous name, so only the last path added is sent. Only the
        // final path element is used: "/a/b/report.csv" gives "report.csv".
        blobNameSupplier = () -> new File(localFilePath).getName();
        return 0;
    }

    /**
     * Converts the request to an actual message that can be sent to the
     * cloud provider.
     *
     * @return A {@link IMessage} representation of the file upload request.
     */
    public IMessage toMessage(boolean isFinal)
    {
        String uploadEndpoint = "";
        try
        {
            // add must be called before toMessage; otherwise the blob name supplier is still null.
            String blobName = blobNameSupplier.get();
            String hubName = hubNameSupplier.get();
            String systemId = systemIdSupplier.get();
            String token = sasTokenSupplier.get();
            // hostName fills the host and id fills the device path segment.
            uploadEndpoint = String.format(AZURE_FILE_UPLOAD_URL_TEMPLATE, hubName, systemId);
            Map<String, Object> requestHeaders = CloudLinkUtils.makeSasTokenAuthHeaderMap(token);
            // Escape the blob name so it stays a single JSON string value
            String requestBody = String.format(AZURE_FILE_UPLOAD_BODY_TEMPLATE,
                blobName.replace("\\", "\\\\").replace("\"", "\\\""));
            HttpRequestMessage message = new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST,
                new URL(uploadEndpoint), requestHeaders).mimeType("application/json")
                .body(requestBody)
                .build();
            // Only header names are logged, which keeps the SAS token out of the log.
            log.finest(() -> String.format("Http message - headers: %s, payload [%s]", requestHeaders.keySet(), requestBody));

            return message;
        }
        catch (MalformedURLException urlExcept)
        {
            // uploadEndpoint is already formatted when new URL throws, so the message names the
            // rejected URL.
            String logMsg = "An error occurred while creating the URL " + uploadEndpoint;
            log.log(Level.WARNING, logMsg, urlExcept);
            throw new RuntimeException(logMsg, urlExcept);
        }
    }

    /**
     * Creates a future that can be completed given the response from the server.
     *
     * @param fut The future that will be completed once we get the response
     *            from the server.
     * @param msg The message to which we were responding.
     * @return A future which can only be completed with the information for the
     *     request we are currently handling.
     */
    public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<IFileUploadInfo> fut,
                                                                IMessage msg)
    {
        CompletableFuture<IMessageResponse> future = new CompletableFuture<>();

        future.whenComplete((resp, err) -> {
            if (err != null)
            {
                fut.completeExceptionally(err);
            }
            else
            {
                // The response payload is read as UTF-8 JSON and becomes the upload info passed to
                // fut; a reply that cannot be read fails fut.
                try
                {
                    IFileUploadInfo response = new AzureFileUploadInfo(
                        new JSONObject(new String(resp.getPayload(), StandardCharsets.UTF_8)));
                    fut.complete(response);
                }
                catch (RuntimeException ex)
                {
                    fut.completeExceptionally(ex);
                }
            }
        });
        return future;
    }

    protected static final Logger log = Logger.getLogger("cloudLink.file.upload");

    private Supplier<String> blobNameSupplier;
    private Supplier<String> hubNameSupplier;
    private Supplier<String> systemIdSupplier;
    private Supplier<String> sasTokenSupplier;

    private static final String AZURE_FILE_UPLOAD_URL_TEMPLATE = "https://%s/devices/%s/files?api-version=2020-03-13";
    private static final String AZURE_FILE_UPLOAD_BODY_TEMPLATE = "{\"blobName\":\"%s\"}";
}
