/*
 * Walks several history tables one after the other, in the map's entry order, and turns each
 * record into a HistoryItem wrapped with its history's cloud id. hasNext reads one item ahead into
 * next, opening the next table's cursor when the current one runs out and closing the spent one.
 * next hands that item over and clears it. historyId always names the table the open cursor reads.
 */
package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.HistoryItem;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;

/**
 * The records of several histories, one history after the other, each wrapped with its history's
 * cloud id. Each table's cursor is closed once it is read through.
 */
public class HistoryItemIterator
  implements Iterator<HistoryItemWrapper>
{
  public HistoryItemIterator(String systemId, Map<BHistoryId, BITable<BHistoryRecord>> tables,
                             Map<BHistoryId, String> cloudIdMap)
  {
    this.systemId = systemId;
    this.tables = tables.entrySet().iterator();
    this.cloudIdMap = cloudIdMap;
  }

  @Override
  public boolean hasNext()
  {
    // Loops so that tables with no records are passed over until a record turns up or the tables
    // run out.
    while (next == null)
    {
      if (cursor != null && cursor.next())
      {
        // The cloud id is null when cloudIdMap has no entry for this history.
        next = new HistoryItemWrapper(new HistoryItem(systemId, historyId, cursor.get()), cloudIdMap.get(historyId));
      }
      else
      {
        if (cursor != null)
        {
          cursor.close();
          // Keeps a finished iterator from closing the same cursor again on later hasNext calls.
          cursor = null;
        }
        if (!tables.hasNext())
        {
          return false;
        }
        Map.Entry<BHistoryId, BITable<BHistoryRecord>> table = tables.next();
        historyId = table.getKey();
        cursor = table.getValue().cursor();
      }
    }
    return true;
  }

  @Override
  public HistoryItemWrapper next()
  {
    // Repeated hasNext calls never skip a record, since the loop runs only while next is empty.
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }
    HistoryItemWrapper item = next;
    // Clearing next makes the following hasNext advance to a new record.
    next = null;
    return item;
  }

  private final String systemId;
  private final Iterator<Map.Entry<BHistoryId, BITable<BHistoryRecord>>> tables;
  private final Map<BHistoryId, String> cloudIdMap;
  private BHistoryId historyId;
  private TableCursor<BHistoryRecord> cursor;
  private HistoryItemWrapper next;
}
