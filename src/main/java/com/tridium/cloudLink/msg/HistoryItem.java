package com.tridium.cloudLink.msg;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;

/**
 * One history record of the station to send to the cloud: the system it comes from, its history
 * and the record itself.
 */
public class HistoryItem
{
  public HistoryItem(String systemId, BHistoryId historyId, BHistoryRecord record)
  {
    this.systemId = systemId;
    this.historyId = historyId;
    this.record = record;
  }

  public String getSystemId() { return systemId; }

  public BHistoryId getHistoryId() { return historyId; }

  public BHistoryRecord getRecord() { return record; }

  private final String systemId;
  private final BHistoryId historyId;
  private final BHistoryRecord record;
}
