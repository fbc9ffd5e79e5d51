/*
 * Checks that history records can be read back from the test cloud through the channel's
 * getHistories and getHistory, and through an archive provider built directly. The ingested
 * samples run one a minute from an hour back, with the minute-2 sample marked as fault. The time
 * helper turns minute offsets into timestamps, and values maps records to their numeric values.
 */
package com.tridium.cloudLink.history;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.forge.auth.CloudIdentity;
import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;

import org.junit.jupiter.api.Test;

class HistoryQueryTest
{
  /** The channel asks the cloud for a history's records in a time range (order, limit, the record
   *  before the range, the count the cloud holds) and gets them as records of the history's type;
   *  the cloud archive provider, made directly since its licence is refused, answers the same way. */
  @Test
  void queriesTheCloudForHistoryRecords()
    throws Exception
  {
    try (CloudHistories cloud = new CloudHistories())
    {
      long t0 = BAbsTime.now().getMillis() - 3_600_000L;
      BHistoryId a = cloud.addHistory("a", "cloud-a", 1, t0);
      cloud.config.setBackfillRecordThreshold(1000);
      cloud.channel.activateChannel();
      // Activation finishes when onboarding turns false, and the queries wait for that.
      CloudIdentity.await(() -> !cloud.config.getOnboarding(), "activation");
      JSONArray samples = new JSONArray();
      for (int i = 0; i < 5; i++)
      {
        samples.put(new JSONObject().put("ItemName", "cloud-a").put("Time", time(t0, i).encodeToString())
          .put("Value", String.valueOf(10.0 + i)).put("Quality", i == 2 ? "{fault}" : "{ok}"));
      }
      cloud.hub.ingest(new JSONObject().put("HistorySamples", samples).toString());

      // Minutes 1 to 3 in ascending order, limit 10, with the record before the range: 10.0 at
      // minute 0 comes first, then 11.0, 12.0 and 13.0.
      GetHistoriesResult.RecordsWithContext found = cloud.channel.getHistories(a, time(t0, 1), time(t0, 3), false, 10, true, false);
      assertEquals(List.of(10.0, 11.0, 12.0, 13.0), values(found.getRecords()), "the record before the range, then the range");
      // Index 1 is the first record inside the range, which shows that index 0 is the record
      // before it.
      assertEquals(time(t0, 1), found.getRecords().get(1).getTimestamp());
      // The minute-2 sample's {fault} quality becomes a fault status on its record.
      assertEquals(BStatus.make(BStatus.FAULT), ((BNumericTrendRecord)found.getRecords().get(2)).getStatus());
      // The count covers the three records inside the range, without the earlier extra record.
      assertEquals(3, found.getContext().getFacets().geti(GetHistoriesResult.HISTORY_QUERY_RESULT_COUNT, -1));
      // With the descending flag and limit 2, only the two latest records of the range remain:
      // 13.0, then 12.0.
      assertEquals(List.of(13.0, 12.0), values(cloud.channel.getHistories(a, time(t0, 1), time(t0, 3), true, 2, false, false).getRecords()));
      assertEquals(a, cloud.channel.getHistory("cloud-a").getId());

      assertEquals(0, cloud.historyService.getArchiveHistoryProviders().getChildren(BCloudArchiveHistoryProvider.class).length,
        "the archive provider is not installed without its licence");
      BCloudArchiveHistoryProvider provider = new BCloudArchiveHistoryProvider();
      provider.setCloudConnectionService(cloud.identity.ccs.getOrdInSession());
      assertEquals(a, provider.getArchiveHistory(a, null).getId());
      // Minutes 0 to 4 with limit 3 return the first three records, while the count facet still
      // reports all five that the cloud holds.
      try (TableCursor<BHistoryRecord> cursor = provider.timeQuery(a, time(t0, 0), time(t0, 4), false, 3, false, true, null).cursor())
      {
        assertEquals(List.of(10.0, 11.0, 12.0), values(cursor.stream().collect(Collectors.toList())));
        assertEquals(5, cursor.getContext().getFacets().geti(GetHistoriesResult.HISTORY_QUERY_RESULT_COUNT, -1));
      }
    }
  }

  private static BAbsTime time(long t0, int minutes)
  {
    return BAbsTime.make(t0 + minutes * 60_000L);
  }

  private static List<Double> values(List<BHistoryRecord> records)
  {
    return records.stream().map(r -> ((BNumericTrendRecord)r).getValue()).collect(Collectors.toList());
  }
}
