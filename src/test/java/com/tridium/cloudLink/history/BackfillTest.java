/*
 * Checks the history backfill of the histories channel against the IoT hub and blob storage that
 * CloudHistories sets up. Each upload notification names a gzipped blob, which the test reads
 * back. Activation and reconnection run under a security manager that grants connection
 * information, and the test then polls until the channel leaves onboarding. The onDisconnect, new
 * records, short sleep, onConnect sequence makes the gap count as a long outage, so a second
 * backfill sends only the new records.
 */
package com.tridium.cloudLink.history;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.forge.auth.CloudIdentity;
import com.tridium.cloudLink.util.ProtectedFileUtil;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.baja.history.BHistoryId;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;

import org.junit.jupiter.api.Test;

class BackfillTest
{
  /** Activating the onboarding channel with more records than the threshold writes them to gzipped
   *  history files, uploads each through the IoT hub to blob storage, deletes it, advances the last
   *  sent times and ends onboarding; a reconnect after a long outage backfills the new records. */
  @Test
  void backfillsHistoryFilesThroughTheFileUpload()
    throws Exception
  {
    try (CloudHistories cloud = new CloudHistories())
    {
      long start = BAbsTime.now().getMillis() - 3_600_000L;
      // The two tagged histories hold 4 + 3 = 7 records, above the threshold of 5 set below. The
      // untagged history's 5 records carry no cloud id.
      BHistoryId a = cloud.addHistory("a", "cloud-a", 4, start);
      BHistoryId b = cloud.addHistory("b", "cloud-b", 3, start);
      cloud.addHistory("untagged", null, 5, start);
      cloud.channel.getExports().getAutoExport().setEnabled(true);
      cloud.config.setBackfillRecordThreshold(5);
      // A maximum message size of 1 forces one file per record, so 7 upload notifications are
      // expected.
      cloud.config.getFileTransport().setInt(BTransportConfig.maxMessageSize, 1, null);
      assertTrue(cloud.config.getOnboarding());

      CloudTests.withSecurityManager(true, () ->
      {
        cloud.channel.activateChannel();
        CloudIdentity.await(() -> !cloud.config.getOnboarding(), "activation");
        return null;
      });
      assertTrue(cloud.config.getBackfillStatus().startsWith("History backfill completed"), cloud.config.getBackfillStatus());
      assertEquals(7, cloud.hub.getNotifications().size(), "a file a record");
      Map<String, Integer> samples = new HashMap<>();
      for (JSONObject notification : cloud.hub.getNotifications())
      {
        assertEquals(Boolean.TRUE, notification.opt("isSuccess"));
        String blob = notification.getString("blobName");
        assertTrue(blob.matches(cloud.rpk.getSystemGuid() + '/' + cloud.rpk.getSystemGuid() + "_history_\\d+\\.gz"), blob);
        // Each blob is a gzipped JSON object whose HistorySamples array is counted by ItemName,
        // which is the point's cloud id.
        JSONArray sent = new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(cloud.hub.getBlob(blob))).readAllBytes(),
          StandardCharsets.UTF_8)).getJSONArray("HistorySamples");
        for (int i = 0; i < sent.length(); i++) samples.merge(sent.getJSONObject(i).getString("ItemName"), 1, Integer::sum);
      }
      assertEquals(Map.of("cloud-a", 4, "cloud-b", 3), samples, "histories without a cloud id are left out");
      assertEquals(0, ProtectedFileUtil.makeProtectedFile("cloudLinkHistory").list().length, "the files are deleted");
      // The last sent time is the time of the last record sent. History a's records sit at minutes
      // 0 to 3, and b's at minutes 0 to 2.
      assertEquals(BAbsTime.make(start + 3 * 60_000L), lastSent(cloud, a));
      assertEquals(BAbsTime.make(start + 2 * 60_000L), lastSent(cloud, b));

      // With a 1 ms minimum, the 10 ms sleep below makes the outage long enough for onConnect to
      // re-enter onboarding.
      cloud.config.setBackfillReconnectMinTime(BRelTime.make(1));
      cloud.channel.onDisconnect();
      // Six new records fall at 10 to 15 minutes after the start.
      cloud.appendRecords(a, 6, start + 600_000L);
      Thread.sleep(10);
      CloudTests.withSecurityManager(true, () ->
      {
        cloud.channel.onConnect();
        assertTrue(cloud.config.getOnboarding(), "the outage put the channel back in onboarding");
        CloudIdentity.await(() -> !cloud.config.getOnboarding(), "activation after the outage");
        return null;
      });
      // 7 earlier files plus 6 new ones, still one file per record.
      assertEquals(13, cloud.hub.getNotifications().size(), "the new records");
      // The last of the six new records sits at 10 + 5 = 15 minutes after the start.
      assertEquals(BAbsTime.make(start + 600_000L + 5 * 60_000L), lastSent(cloud, a));
      assertEquals(0, ProtectedFileUtil.makeProtectedFile("cloudLinkHistory").list().length);
    }
  }

  private static BAbsTime lastSent(CloudHistories cloud, BHistoryId id)
  {
    // Last sent times are keyed by the history id's encoded string, slot-escaped.
    return (BAbsTime)cloud.channel.getLastRecordSentTimes().get(SlotPath.escape(id.encodeToString()));
  }
}
