/*
 * Checks getLastTimestamps in both update modes against the test cloud. Four of the five histories
 * get one sample in the cloud at start + i minutes and the fifth gets none; the expected map
 * inCloud mirrors this, with a null time for the fifth. The requests helper counts the
 * GetLastTimestampsRequest messages the hub has seen, so the test can tell local reads apart from
 * cloud queries.
 */
package com.tridium.cloudLink.history;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.forge.auth.CloudIdentity;
import com.tridium.cloudLink.transport.AmqpBroker;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.history.BHistoryId;
import javax.baja.sys.BAbsTime;

import org.junit.jupiter.api.Test;

class LastTimestampsTest
{
  /** Publish &amp; Subscribe reads the last sent times of the station, which the channel loads from
   *  the cloud when it is enabled; Client &amp; Server asks the cloud each time, in requests of at
   *  most the id limit whose replies are merged. Ids the cloud has no time for read as null. */
  @Test
  void lastTimestampsLocalOrFromTheCloud()
    throws Exception
  {
    try (AmqpBroker broker = new AmqpBroker(); CloudHistories cloud = new CloudHistories())
    {
      long start = BAbsTime.now().getMillis() - 3_600_000L;
      List<BHistoryId> ids = new ArrayList<>();
      JSONArray samples = new JSONArray();
      Map<BHistoryId, BAbsTime> inCloud = new HashMap<>();
      for (int i = 0; i < 5; i++)
      {
        ids.add(cloud.addHistory("h" + i, "c" + i, 1, start));
        BAbsTime last = BAbsTime.make(start + i * 60_000L);
        inCloud.put(ids.get(i), i < 4 ? last : BAbsTime.NULL);
        if (i < 4) samples.put(new JSONObject().put("ItemName", "c" + i).put("Time", last.encodeToString()).put("Value", "1.0"));
      }
      cloud.hub.ingest(new JSONObject().put("HistorySamples", samples).toString());
      cloud.config.setBackfillRecordThreshold(1000);

      CloudTests.withSecurityManager(true, () ->
      {
        cloud.connectAmqp(broker, "station-times");
        cloud.channel.activateChannel();
        CloudIdentity.await(() -> !cloud.config.getOnboarding(), "activation");

        // Nothing has been exported and the times have not been loaded yet, so every local time is
        // null.
        assertTrue(cloud.channel.getLastTimestamps(ids).values().stream().allMatch(BAbsTime::isNull), "nothing sent yet");
        assertEquals(0, requests(cloud), "publish & subscribe asks no one");
        // Toggling enabled makes the channel load the four known times from the cloud, and the
        // wait polls until all four are stored.
        cloud.channel.setEnabled(false);
        cloud.channel.setEnabled(true);
        CloudIdentity.await(() -> cloud.channel.getLastRecordSentTimes().getPropertiesArray().length == 4, "the times from the cloud");
        assertEquals(inCloud, cloud.channel.getLastTimestamps(ids));

        // Switches to asking the cloud, at most two ids per request; the c4 sample gives the fifth
        // history a known time as well.
        cloud.config.setUpdateMode(BHistoryUpdateMode.ClientServer);
        cloud.config.setLastTimestampIdLimit(2);
        cloud.hub.ingest(new JSONObject().put("HistorySamples", new JSONArray().put(new JSONObject().put("ItemName", "c4")
          .put("Time", BAbsTime.make(start).encodeToString()).put("Value", "2.0"))).toString());
        inCloud.put(ids.get(4), BAbsTime.make(start));
        int before = requests(cloud);
        assertEquals(inCloud, cloud.channel.getLastTimestamps(ids));
        // Five ids in chunks of at most two need ceil(5 / 2) = 3 requests.
        assertEquals(3, requests(cloud) - before, "five ids, at most two a request");
        return null;
      });
    }
  }

  private static int requests(CloudHistories cloud)
  {
    return (int)cloud.hub.getDeviceMessages().stream().filter(m -> m.getString("Command").equals("GetLastTimestampsRequest")).count();
  }
}
