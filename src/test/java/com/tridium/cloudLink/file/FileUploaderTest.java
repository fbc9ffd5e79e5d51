/*
 * Checks the file uploader that the connection service returns for the history channel of
 * CloudHistories, against that class's test hub. It covers three cases: a successful upload, an
 * upload of a deleted file, and a start-upload handler given a reply with only a correlation id.
 * Notifications are read by index, so the first belongs to the first upload and the second to the
 * failed one.
 */
package com.tridium.cloudLink.file;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.azure.file.AzureBlobFileUploader;
import com.tridium.cloudLink.history.CloudHistories;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FileUploaderTest
{
  /** The platform's uploader of a channel: the IoT hub gives a blob with its SAS token, the file is
   *  uploaded to blob storage, the notification reports it; a failed upload is reported and fails;
   *  an unreadable start reply fails the start. */
  @Test
  void uploadsThroughTheIotHubToBlobStorage()
    throws Exception
  {
    try (CloudHistories cloud = new CloudHistories())
    {
      FileUploader uploader = cloud.identity.ccs.getFileUploader(cloud.channel).orElseThrow();
      assertInstanceOf(AzureBlobFileUploader.class, uploader);
      File file = File.createTempFile("report", ".txt");
      Files.writeString(file.toPath(), "uploaded content");
      CloudTests.withSecurityManager(true, () -> uploader.upload(new FileUploadRequest(file.getAbsolutePath(), Map.of("filetype", "text")))
        .get(60, TimeUnit.SECONDS));
      JSONObject notification = cloud.hub.getNotifications().get(0);
      assertEquals(Boolean.TRUE, notification.opt("isSuccess"));
      // The blob name is the system GUID, a slash and the file name, for example
      // GUID/report123.txt.
      assertEquals(cloud.rpk.getSystemGuid() + '/' + file.getName(), notification.getString("blobName"));
      assertEquals("uploaded content", new String(cloud.hub.getBlob(notification.getString("blobName")), StandardCharsets.UTF_8));

      // With the file deleted, the next upload fails but still sends a failure notification to the
      // hub.
      file.delete();
      ExecutionException failed = assertThrows(ExecutionException.class, () -> CloudTests.withSecurityManager(true,
        () -> uploader.upload(new FileUploadRequest(file.getAbsolutePath(), Map.of())).get(60, TimeUnit.SECONDS)));
      JSONObject failure = cloud.hub.getNotifications().get(1);
      assertEquals(Boolean.FALSE, failure.opt("isSuccess"));
      // The failure notification carries status code 400, and its description is the message of
      // the exception that failed the future.
      assertEquals(400, ((Number)failure.opt("statusCode")).intValue());
      assertEquals(failed.getCause().getMessage(), failure.getString("statusDescription"));

      IStartFileUploadHandler start = CloudTests.withSecurityManager(true, () -> cloud.identity.ccs
        .getMessageHandlerFactory("Forge", "HTTP").get().getMessageHandler(IStartFileUploadHandler.class, cloud.config));
      CompletableFuture<IFileUploadInfo> info = new CompletableFuture<>();
      // The lambda is the response: its body is JSON with a correlation id and no blob details.
      start.getFuture(info).complete(() -> "{\"correlationId\":\"x\"}".getBytes(StandardCharsets.UTF_8));
      assertTrue(info.isCompletedExceptionally(), "a reply without the blob fails the start");
    }
  }
}
