/*
 * Runs a file upload in three asynchronous steps: a start message gets upload info, the subclass's
 * doUpload sends the file using that info, and an end message reports the outcome, success or
 * failure. Both messages are queued on the channel's config for the transport tied to their
 * operation id. They are built by a handler taken from the connection service's factory. upload
 * chains these steps and returns one future, which fails with the upload's error first and the
 * notification's error second.
 */
package com.tridium.cloudLink.file;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

public abstract class FileUploader
{
  protected FileUploader(BAbstractClientChannel channel)
  {
    this.channel = channel;
  }

  public CompletableFuture<Void> upload(FileUploadRequest request)
  {
    CompletableFuture<Void> uploadFuture = new CompletableFuture<>();
    // The remaining steps run on the default async executor rather than on the thread that
    // completes the start message.
    initializeTransfer(request.getFileName()).whenCompleteAsync((resp, err) ->
    {
      if (err != null)
      {
        // If the start step fails, doUpload and finalizeTransfer are never reached, so no end
        // message is sent.
        uploadFuture.completeExceptionally(err);
      }
      else
      {
        // A step that throws instead of failing its future fails the upload, so it always ends.
        CompletableFuture<IFileUploadStatus> uploaded;
        try
        {
          uploaded = doUpload(request, resp);
        }
        catch (RuntimeException ex)
        {
          uploaded = CompletableFuture.failedFuture(ex);
        }
        uploaded.whenComplete((statusResp, statusErr) ->
        {
          IFileUploadStatus status;
          if (statusErr != null)
          {
            // A failed upload still gets an end notification; this status pairs the start step's
            // info with the upload error so finalizeTransfer can report it.
            status = new IFileUploadStatus()
            {
              @Override
              public IFileUploadInfo getInfo() { return resp; }

              @Override
              public Throwable getError() { return statusErr; }
            };
          }
          else
          {
            status = statusResp;
          }

          CompletableFuture<Void> notified;
          try
          {
            // Called after both successful and failed uploads, so the end message goes out either
            // way.
            notified = finalizeTransfer(status);
          }
          catch (RuntimeException ex)
          {
            notified = CompletableFuture.failedFuture(ex);
          }
          notified.whenComplete((notifyResp, notifyErr) ->
          {
            // The upload error takes precedence: if both the upload and the end message fail, the
            // caller sees only the upload error.
            if (status.getError() != null)
            {
              uploadFuture.completeExceptionally(status.getError());
            }
            else if (notifyErr != null)
            {
              uploadFuture.completeExceptionally(notifyErr);
            }
            else
            {
              uploadFuture.complete(null);
            }
          });
        });
      }
    });
    return uploadFuture;
  }

  /**
   * Returns without waiting. The future is passed to the handler's getFuture and queued with the
   * message, so it is completed by the queued exchange, except in the early transport failure
   * below.
   */
  protected CompletableFuture<IFileUploadInfo> initializeTransfer(String fileName)
  {
    CompletableFuture<IFileUploadInfo> future = new CompletableFuture<>();
    BChannelConfig config = this.channel.getChannelConfig();

    // Fail the future if the transport cannot send messages
    BAbstractTransport transport = config.getTransport(IStartFileUploadHandler.getOperationId());
    // When the transport can't send, nothing is queued and the future fails with an IOException.
    if (!transport.canSend())
    {
      log.warning("Could not initialize file upload because the transport cannot send messages");
      future.completeExceptionally(new IOException("Transport unavailable"));
      return future;
    }

    // The factory is picked by the channel's platform type and this transport's type. A missing
    // service or factory throws IllegalStateException instead of failing the future.
    BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)
      ((BCloudConnectionService) this.channel.getConnectionService()
                  .orElseThrow(() ->
                    new IllegalStateException("Unable to locate Cloud Connection Service.")))
                  .getMessageHandlerFactory(channel.getPlatformType(), transport.getTransportType())
                  .orElseThrow(() ->
                    new IllegalStateException("Unable to locate message handler factory."));

    IStartFileUploadHandler messageHandler = msgFactory.getMessageHandler(IStartFileUploadHandler.class, config);
    messageHandler.add(fileName);
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(messageHandler.toMessage(),
        messageHandler.getFuture(future),
        transport.getMessageRetries());
    // The message is queued before the transport is notified, so it is already waiting when the
    // transport is woken.
    config.enqueueMessage(IStartFileUploadHandler.getOperationId(), wrapper);
    transport.notifyPending();
    return future;
  }

  /**
   * Receives the info from the start step. The returned status goes to finalizeTransfer, and a
   * thrown RuntimeException or failed future becomes an error status there.
   */
  protected abstract CompletableFuture<IFileUploadStatus> doUpload(FileUploadRequest request,
    IFileUploadInfo info);

  protected CompletableFuture<Void> finalizeTransfer(IFileUploadStatus status)
  {
    CompletableFuture<Void> future = new CompletableFuture<>();
    BChannelConfig config = this.channel.getChannelConfig();

    // Fail the future if the transport cannot send messages
    BAbstractTransport transport = config.getTransport(IEndFileUploadHandler.getOperationId());
    if (!transport.canSend())
    {
      log.warning("Could not send upload notification because the transport cannot send messages");
      future.completeExceptionally(new IOException("Transport unavailable"));
      return future;
    }

    // A thrown IllegalStateException here is caught by upload and treated as a failed
    // notification.
    BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)
      ((BCloudConnectionService) this.channel.getConnectionService()
                  .orElseThrow(() ->
                    new IllegalStateException("Unable to locate Cloud Connection Service.")))
                  .getMessageHandlerFactory(channel.getPlatformType(), transport.getTransportType())
                  .orElseThrow(() ->
                    new IllegalStateException("Unable to locate message handler factory."));

    IEndFileUploadHandler messageHandler = msgFactory.getMessageHandler(IEndFileUploadHandler.class, config);
    // The end message carries the status, including its info and any error.
    messageHandler.add(status);
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(messageHandler.toMessage(),
        messageHandler.getFuture(future),
        transport.getMessageRetries());
    config.enqueueMessage(IEndFileUploadHandler.getOperationId(), wrapper);
    transport.notifyPending();
    return future;
  }

  protected final BAbstractClientChannel channel;
  protected static final Logger log = Logger.getLogger("cloudLink.file.upload");
}
