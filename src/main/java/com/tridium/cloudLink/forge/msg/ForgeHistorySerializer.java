package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.forge.util.Utils;
import com.tridium.cloudLink.history.HistoryItemWrapper;
import com.tridium.json.JSONWriter;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BTrendRecord;

/**
 * Writes history records as the samples of a history update: {"HistorySamples":[...]}, one object
 * a record with the cloud id of its history, its time and, for a trend record, its status and
 * value.
 */
public class ForgeHistorySerializer
{
  public ForgeHistorySerializer(JSONWriter jsonWriter)
  {
    this.jsonWriter = jsonWriter;
  }

  public void serializeStart()
  {
    jsonWriter.object().key(HISTORY_SAMPLES).array();
  }

  public void serializeRecord(HistoryItemWrapper item)
  {
    BHistoryRecord record = item.getHistoryItem().getRecord();
    jsonWriter.object();
    jsonWriter.key(ITEM_NAME).value(item.getCloudId());
    jsonWriter.key(TIME).value(record.getTimestamp().encodeToString());
    if (record instanceof BTrendRecord)
    {
      BTrendRecord trendRecord = (BTrendRecord)record;
      jsonWriter.key(QUALITY).value(trendRecord.getStatus().toString());
      jsonWriter.key(VALUE).value(Utils.getStringValue(trendRecord.get(trendRecord.getValueProperty())));
    }
    jsonWriter.endObject();
  }

  /**
   * Closes the samples and the message: two characters.
   */
  public void serializeEnd()
  {
    jsonWriter.endArray().endObject();
  }

  public static final String HISTORY_SAMPLES = "HistorySamples";
  public static final String ITEM_NAME = "ItemName";
  public static final String TIME = "Time";
  public static final String QUALITY = "Quality";
  public static final String VALUE = "Value";

  private final JSONWriter jsonWriter;
}
