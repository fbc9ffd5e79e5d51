/*
 * Asks the platform's backup service to open a new backup by POSTing a JSON body to
 * /api/v1/backup/start. The body already holds the system id; add() fills in the notes, the
 * retention policy and the user name. When the response comes, its "backupId" becomes the
 * StartBackupResult on the channel future. A transport error, or a reply without a backup id,
 * fails the channel future instead.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.backup.BCloudBackupRetentionPolicy;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.IStartBackupHandler;
import com.tridium.cloudLink.msg.StartBackupResult;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONObject;

import java.util.concurrent.CompletableFuture;

/**
 * Opens a backup of the system: POST /api/v1/backup/start {"systemId", "notes", "retentionPolicy",
 * "userName"}, answered with the "backupId" of the new backup.
 */
public class ForgeHttpStartBackupHandler
  extends ForgeHttpBackupHandler<StartBackupResult>
  implements IStartBackupHandler
{
  public ForgeHttpStartBackupHandler(BChannelConfig channelConfig)
  {
    super(channelConfig, IStartBackupHandler.getOperationId());
  }

  @Override
  public void add(String notes, BCloudBackupRetentionPolicy retentionPolicy, String userName)
  {
    // Calling add again overwrites the same keys. The retention policy is sent as its enum tag.
    body.put("notes", notes).put("retentionPolicy", retentionPolicy.getTag()).put("userName", userName);
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // The body is serialized at this point. Anything added after toMessage() is not sent.
    return request(HttpRequestMessage.Method.POST, "/start")
      .mimeType("application/json")
      .body(body.toString())
      .build();
  }

  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<StartBackupResult> channelFuture, IMessage message)
  {
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    future.whenComplete((resp, err) ->
    {
      if (err != null)
      {
        channelFuture.completeExceptionally(err);
        return;
      }
      // Try-with-resources closes the response after its body has been read.
      try (HttpResponseMessage response = (HttpResponseMessage)resp)
      {
        String backupId = new JSONObject(response.getBodyAsString()).getString("backupId");
        // The result is a lambda that gives back the parsed id.
        channelFuture.complete(() -> backupId);
      }
      catch (Exception e)
      {
        // A missing "backupId", a body that is not JSON, or a response that is not an HTTP
        // response ends up here.
        channelFuture.completeExceptionally(e);
      }
    });
    return future;
  }

  /**
   * Field initializers run after the superclass constructor returns, so systemId has already been
   * set here.
   */
  private final JSONObject body = new JSONObject().put("systemId", systemId);
}
