/*
 * Turns the JSON body of a cloud history query reply into history records, grouped by station
 * history. Each "cloudId" is resolved to a history through the histories channel of the config.
 * Each sample is built as an instance of that history's record type. The count context for each
 * history carries the cloud's "totalCount" rather than the number of records parsed, so a caller
 * can tell when there are more pages.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Type;

/**
 * The cloud's reply to a station telemetry query: {"data":[{"cloudId", "totalCount", "records":[...]}]},
 * each record a history sample as the station sent it (Time, and Quality and Value for a trend
 * record). Each cloud id is the history the histories channel knows by it, and its records are made
 * of that history's record type. The reply answers the system that asked.
 */
public class ForgeHttpGetHistoriesResult
  implements GetHistoriesResult
{
  public ForgeHttpGetHistoriesResult(String body, BForgeHistoryChannelConfig config)
    throws IOException
  {
    // The channel must exist, since cloud ids can only be resolved through it. Without it, the
    // reply cannot be read at all.
    BHistoriesChannel channel = (BHistoriesChannel)config.getChannel()
      .orElseThrow(() -> new IllegalStateException("No histories channel for " + config));
    Map<BHistoryId, RecordsWithContext> histories = new HashMap<>();
    JSONArray data = new JSONObject(body).getJSONArray(DATA);
    for (int i = 0; i < data.length(); i++)
    {
      JSONObject item = data.getJSONObject(i);
      String cloudId = item.getString(CLOUD_ID);
      // A null history means the channel has no history under this cloud id. That item's records
      // are skipped, so the result can hold fewer histories than the reply has items.
      BIHistory history = channel.getHistory(cloudId);
      if (history == null)
      {
        log.fine(() -> "No history for cloud id " + cloudId);
        continue;
      }
      JSONArray samples = item.getJSONArray(RECORDS);
      List<BHistoryRecord> records = new ArrayList<>(samples.length());
      for (int j = 0; j < samples.length(); j++)
      {
        records.add(makeRecord(history.getRecordType(), samples.getJSONObject(j)));
      }
      // The map is keyed by station history id. If two items resolve to the same history,
      // HashMap.put keeps the later one and drops the earlier one's records.
      histories.put(history.getId(), new RecordsWithContext(records,
        GetHistoriesResult.makeHistoryQueryResultCountContext(null, item.getInt(TOTAL_COUNT))));
    }
    // There is exactly one entry, keyed by this config's system id. Its value is the per-history
    // map, for example {systemId -> {historyA -> records, historyB -> records}}.
    historiesMap = Collections.singletonMap(config.getSystemId(), histories);
  }

  @Override
  public Map<String, Map<BHistoryId, RecordsWithContext>> getHistoriesMap()
  {
    return historiesMap;
  }

  /**
   * Builds one record from one sample. The timestamp must be an ISO-8601 instant, or Instant.parse
   * throws DateTimeParseException. A record that is not a trend record gets only its timestamp.
   */
  private static BHistoryRecord makeRecord(Type recordType, JSONObject sample)
    throws IOException
  {
    BHistoryRecord record = (BHistoryRecord)recordType.getInstance();
    record.setTimestamp(BAbsTime.make(Instant.parse(sample.getString(ForgeHistorySerializer.TIME)).toEpochMilli()));
    if (record instanceof BTrendRecord)
    {
      BTrendRecord trendRecord = (BTrendRecord)record;
      if (sample.has(ForgeHistorySerializer.QUALITY))
      {
        // BStatus.ok is used only as a decoder for the status text. When Quality is missing, the
        // record keeps its default status.
        trendRecord.setStatus((BStatus)BStatus.ok.decodeFromString(sample.getString(ForgeHistorySerializer.QUALITY)));
      }
      if (sample.has(ForgeHistorySerializer.VALUE))
      {
        // The record's current value is used as the decoder, so the text is decoded as the value
        // type of this record class. A numeric record, for example, decodes "21.5" as a number.
        // When Value is missing, the default value stays.
        BSimple type = (BSimple)trendRecord.get(trendRecord.getValueProperty());
        trendRecord.set(trendRecord.getValueProperty(), (BValue)type.decodeFromString(sample.getString(ForgeHistorySerializer.VALUE)));
      }
    }
    return record;
  }

  private static final String DATA = "data";
  private static final String CLOUD_ID = "cloudId";
  private static final String TOTAL_COUNT = "totalCount";
  private static final String RECORDS = "records";

  private static final Logger log = Logger.getLogger("cloudLink.channel.history");

  private final Map<String, Map<BHistoryId, RecordsWithContext>> historiesMap;
}
