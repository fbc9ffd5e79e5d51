/*
 * Runs the auto export end to end against an in-process AMQP broker and the CloudHistories test
 * cloud, then inspects what the hub received. The test builds five histories that have different
 * exclusion causes, caps the AMQP message size and exports under a security manager. It then
 * checks the samples for each cloud id, the last sent times and the exclusion map. Finally it
 * appends records and sends again through sendHistories. The two helpers read the export's
 * exclusion folder and the channel's last sent times by slot-escaped history id.
 */
package com.tridium.cloudLink.history;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.forge.auth.CloudIdentity;
import com.tridium.cloudLink.transport.AmqpBroker;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.baja.history.BHistoryId;
import javax.baja.job.BJob;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Context;

import org.junit.jupiter.api.Test;

class HistoryExportTest
{
  /** The auto export sends the records of the histories not excluded after their last sent time,
   *  in history update messages under the size limit that arrive at the broker, and advances the
   *  last sent times; histories excluded by tag, by the manager or for lacking a cloud id stay out. */
  @Test
  void exportsHistoriesInHistoryUpdateMessages()
    throws Exception
  {
    try (AmqpBroker broker = new AmqpBroker(); CloudHistories cloud = new CloudHistories())
    {
      // Records are one a minute from start, so a's five end at start + 4 min and b's four at
      // start + 3 min, which are the last sent times checked below.
      long start = BAbsTime.now().getMillis() - 3_600_000L;
      BHistoryId a = cloud.addHistory("a", "cloud-a", 5, start);
      BHistoryId b = cloud.addHistory("b", "cloud-b", 4, start);
      cloud.addHistory("tagged", "cloud-tagged", 3, start);
      ((BComponent)((BComponent)cloud.station.get("tagged")).get("history")).tags().set(CloudLinkConstants.EXCLUDED_TAG_ID, BBoolean.TRUE);
      BHistoryId managed = cloud.addHistory("managed", "cloud-managed", 3, start);
      // A null cloud id makes this history excluded for lacking one, stored as reason 4.
      cloud.addHistory("untagged", null, 3, start);
      BCloudHistoryAutoExportConfig export = cloud.channel.getExports().getAutoExport();
      export.excludeHistoryId(managed, BCloudHistoryAutoExportConfig.EXCLUDED_BY_MANAGER);
      // Recomputes the exclusion entries from tags and cloud ids; the job passed in has an empty
      // run body.
      export.updateExcludedHistoryIdsVectors(new BJob() { public void run(Context cx) {} });
      export.setEnabled(true);
      // The small cap splits the nine exported samples over several messages, and the wait below
      // expects at least three.
      int limit = 300;
      cloud.config.getAmqpTransport().setInt(BTransportConfig.maxMessageSize, limit, null);

      CloudTests.withSecurityManager(true, () ->
      {
        cloud.connectAmqp(broker, "station-histories");
        export.execute();
        CloudIdentity.await(() -> !export.getLastSuccess().isNull(), "the export");
        CloudIdentity.await(() -> cloud.hub.getDeviceMessages().size() >= 3, "the messages");
        return null;
      });
      Map<String, Integer> samples = new HashMap<>();
      for (JSONObject message : cloud.hub.getDeviceMessages())
      {
        assertEquals("HistoryUpdateMessage", message.getString("Command"));
        String body = message.getString("body");
        JSONArray sent = new JSONObject(body).getJSONArray("HistorySamples");
        // The limit applies to each message body.
        assertTrue(body.length() <= limit, "within the size limit: " + body);
        // Counts samples per cloud id across all messages, so a history split over several
        // messages still adds up to its record count.
        for (int i = 0; i < sent.length(); i++) samples.merge(sent.getJSONObject(i).getString("ItemName"), 1, Integer::sum);
      }
      assertEquals(Map.of("cloud-a", 5, "cloud-b", 4), samples);
      assertEquals(BAbsTime.make(start + 4 * 60_000L), lastSent(cloud, a));
      assertEquals(BAbsTime.make(start + 3 * 60_000L), lastSent(cloud, b));
      // Only a and b get a last sent time, because no record of an excluded history was sent.
      assertEquals(2, cloud.channel.getLastRecordSentTimes().getPropertiesArray().length, "no last sent time of an excluded history");
      assertEquals(Map.of(SlotPath.escape("/station/tagged"), 1, SlotPath.escape(managed.encodeToString()), 2, SlotPath.escape("/station/untagged"), 4),
        exclusions(export));

      int before = cloud.hub.getDeviceMessages().size();
      // The new records start ten minutes after start, later than a's last sent time of start + 4
      // min.
      cloud.appendRecords(a, 2, start + 600_000L);
      // The future yields 2, counting only a's new records, because b has nothing after its last
      // sent time.
      assertEquals(2, CloudTests.withSecurityManager(true, () -> cloud.channel.sendHistories(List.of(a, b)).get()));
      CloudIdentity.await(() -> cloud.hub.getDeviceMessages().size() > before, "the new records");
      // The first message after the earlier count holds just the two new records.
      assertEquals(2, new JSONObject(cloud.hub.getDeviceMessages().get(before).getString("body")).getJSONArray("HistorySamples").length(),
        "only the records after the last sent time");
    }
  }

  private static Map<String, Integer> exclusions(BCloudHistoryAutoExportConfig export)
  {
    return java.util.Arrays.stream(export.getExcludedHistoryIds().getPropertiesArray())
      .collect(Collectors.toMap(p -> p.getName(), p -> ((javax.baja.sys.BInteger)export.getExcludedHistoryIds().get(p)).getInt()));
  }

  private static BAbsTime lastSent(CloudHistories cloud, BHistoryId id)
  {
    return (BAbsTime)cloud.channel.getLastRecordSentTimes().get(SlotPath.escape(id.encodeToString()));
  }
}
