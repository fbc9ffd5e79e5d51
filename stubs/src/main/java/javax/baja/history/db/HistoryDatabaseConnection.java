// Stand-in for the host framework: a connection to the station's history database: histories are
// looked up, created, appended to and queried by time through it.
package javax.baja.history.db;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryTable;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.history.HistorySpaceConnection;

public class HistoryDatabaseConnection
  implements HistorySpaceConnection
{
  HistoryDatabaseConnection(BHistoryDatabase db) { this.db = db; }

  public BIHistory getHistory(BHistoryId id) { return db.getHistory(id); }

  public BIHistory createHistory(BHistoryConfig config) { return db.createHistory(config); }

  /** Adds a record in time order. */
  public void append(BIHistory history, BHistoryRecord record)
  {
    List<BHistoryRecord> records = records(history);
    synchronized (records)
    {
      int i = records.size();
      while (i > 0 && records.get(i - 1).getTimestamp().isAfter(record.getTimestamp())) i--;
      records.add(i, record);
    }
  }

  /** The records from start to end, both included; a null bound is open. */
  public BITable<BHistoryRecord> timeQuery(BIHistory history, javax.baja.sys.BAbsTime start, javax.baja.sys.BAbsTime end)
  {
    List<BHistoryRecord> records = records(history);
    List<BHistoryRecord> found = new ArrayList<>();
    synchronized (records)
    {
      for (BHistoryRecord r : records)
      {
        if ((start == null || !r.getTimestamp().isBefore(start)) && (end == null || !r.getTimestamp().isAfter(end))) found.add(r);
      }
    }
    return new BHistoryTable(found, null);
  }

  public void close() { }

  private List<BHistoryRecord> records(BIHistory history)
  {
    if (!(history instanceof BHistoryDatabase.History h) || db.getHistory(h.getId()) != h)
      throw new HistoryException("No such history in the database: " + (history == null ? null : history.getId()));
    return h.records;
  }

  private final BHistoryDatabase db;
}
