/*
 * Sends the finished station backup to the platform's backup service as a PUT to
 * /api/v1/backup/{backupId}, where the backup id is the one the start request was answered with.
 * add() must be called before toMessage(), and toMessage() before getFuture(), because toMessage()
 * picks up the file that getFuture() later deletes. Whether the upload succeeds or fails, the file
 * is deleted and the channel future is completed.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.IEndBackupHandler;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Ends a backup by uploading the backup file to it: PUT /api/v1/backup/{backupId} with the file as
 * a multipart upload. The file is deleted once the upload is answered.
 */
public class ForgeHttpEndBackupHandler
  extends ForgeHttpBackupHandler<Void>
  implements IEndBackupHandler
{
  public ForgeHttpEndBackupHandler(BChannelConfig channelConfig)
  {
    super(channelConfig, IEndBackupHandler.getOperationId());
  }

  @Override
  public void add(String backupId)
  {
    this.backupId = backupId;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    try
    {
      // The file is looked up again on every call to toMessage(). The same system id always gives
      // the same path. It is kept in a field so that getFuture() knows which file to delete.
      file = getBackupFile(config);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException("Unable to find the backup file", e);
    }
    return request(HttpRequestMessage.Method.PUT, "/" + backupId)
      .mimeType("application/zip")
      .body(file)
      .build();
  }

  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Void> channelFuture, IMessage message)
  {
    // The file is captured now, so a later toMessage() cannot change which file gets deleted. If
    // getFuture() runs before any toMessage(), this is null and nothing is deleted.
    File uploaded = file;
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    future.whenComplete((resp, err) ->
    {
      // The file is deleted on both success and error. A failed upload therefore cannot be retried
      // from the same file. A failed delete is only logged.
      if (uploaded != null && !uploaded.delete())
      {
        log.warning("Unable to delete the backup file " + uploaded);
      }
      if (err != null)
      {
        channelFuture.completeExceptionally(err);
      }
      else
      {
        // The response body is never read. Any completion without an error counts as a finished
        // backup.
        channelFuture.complete(null);
      }
    });
    return future;
  }

  private static final Logger log = Logger.getLogger("cloudLink.channel.backup");

  private String backupId;
  private File file;
}
