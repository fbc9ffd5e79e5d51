package com.tridium.cloudLink.azure.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.IFileUploadStatus;
import com.tridium.cloudLink.file.IUploadChannelConfig;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the {@link IEndFileUploadHandler} for Azure APIs.
 */
public class AzureUpdateFileUploadStatusHandler implements IEndFileUploadHandler
{
    /**
     * Constructor.
     *
     * @param config The {@link BChannelConfig} for which this handler is
     *     handling messages.
     */
    public AzureUpdateFileUploadStatusHandler(BChannelConfig config)
    {
        // The connection info name only exists on IUploadChannelConfig, so any other config makes
        // construction fail.
        if (!(config instanceof IUploadChannelConfig))
        {
            log.info("unable to get authentication info identifier for file upload");
            throw new RuntimeException("unable to get authentication info identifier for file upload");
        }
        this.config = config;
        // The writer must exist before the first add.
        initializeMessage();
    }

    /**
     * Add the upload status to this message.  This essentially means
     * serializing this information into an internal JSON string buffer.
     * Only the first status added to a message is serialized.
     *
     * @return The length of the buffer after the value has been added.
     */
    @Override
    public int add(IFileUploadStatus value)
    {
        // Only the first status is written until the message is reset. Later calls change nothing
        // but still return the current length.
        if (!this._hasData)
        {
            jsonSerializer.object();
            jsonSerializer.key("correlationId").value(value.getInfo().getCorrelationId());
            Throwable error = value.getError();
            boolean isSuccess = (error == null);
            jsonSerializer.key("isSuccess").value(isSuccess);
            // Every error maps to 400, whatever its cause.
            jsonSerializer.key("statusCode").value(isSuccess ? 200L : 400L);
            jsonSerializer.key("statusDescription").value(isSuccess ? "File uploaded successfully" : error.getMessage());
            jsonSerializer.endObject();
            _hasData = true;
        }
        // This is 0 before any add; after that it is the length of the single serialized object.
        return this.stringWriter.getBuffer().length();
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
        final Map<String, String> connectionInfo;
        try
        {
            // Unlike AzureGetSasUrlHandler, connection info is fetched again on each call, so the
            // current values are used for every message.
            connectionInfo = AccessController.doPrivileged((PrivilegedAction<Map<String, String>>) () ->
                this.config.getAuthenticator(IEndFileUploadHandler.getOperationId())
                    .getConnectionInfo(((IUploadChannelConfig) this.config).getConnectionInfoName()));
        }
        catch (Exception ex)
        {
            log.log(Level.INFO, "unable to get authentication info for file upload",
                log.isLoggable(Level.FINE) ? ex : null);
            throw new RuntimeException("unable to get authentication info for file upload", ex);
        }

        // A request without host, id or token cannot be built.
        if (connectionInfo.isEmpty())
        {
            throw new RuntimeException("Connection information unavailable");
        }

        final HttpRequestMessage message;
        try
        {
            uploadEndpoint = String.format(AZURE_FILE_UPLOAD_NOTIFICATION_URL_TEMPLATE,
                connectionInfo.get("hostName"),
                connectionInfo.get("id"));
            // The token is sent unchanged as the whole Authorization value.
            Map<String, Object> requestHeaders = Collections.singletonMap(
                "Authorization", connectionInfo.get("token"));
            this.stringWriter.flush();
            // If nothing was added, the body is an empty string.
            final String requestBody = this.stringWriter.toString();
            message = new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST,
                new URL(uploadEndpoint), requestHeaders).mimeType("application/json")
                .body(requestBody)
                .build();
            log.finest(() -> String.format("Http message - headers: %s, payload [%s]", requestHeaders.keySet(), requestBody));
        }
        catch (MalformedURLException urlExcept)
        {
            String logMsg = "An error occurred while creating the URL " + uploadEndpoint;
            log.log(Level.WARNING, logMsg, urlExcept);
            throw new RuntimeException(logMsg, urlExcept);
        }

        // Only a non-final message resets the buffer. After a final message, another toMessage
        // call would send the same body again.
        if (!isFinal)
        {
            initializeMessage();
        }

        return message;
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
    public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Void> fut,
                                                         IMessage msg)
    {
        CompletableFuture<IMessageResponse> future = new CompletableFuture<>();

        // The response payload is ignored; only success or failure is passed on to fut.
        future.whenComplete((resp, err) -> {
            if (err != null)
            {
                fut.completeExceptionally(err);
            }
            else
            {
                fut.complete(null);
            }
        });
        return future;
    }

    /**
     * Initialize the message to accept the add of a value.
     */
    protected void initializeMessage()
    {
        // A new writer and serializer with _hasData cleared let the next add write a new object.
        this.stringWriter = new StringWriter();
        this.jsonSerializer = QuickJSONWriter.make(this.stringWriter);
        this._hasData = false;
    }

    protected StringWriter stringWriter;
    protected JSONWriter jsonSerializer;
    private final BChannelConfig config;
    private boolean _hasData;
    private static final String AZURE_FILE_UPLOAD_NOTIFICATION_URL_TEMPLATE
        = "https://%s/devices/%s/files/notifications?api-version=2020-03-13";

    protected static final Logger log = Logger.getLogger("cloudLink.file.upload");
}
