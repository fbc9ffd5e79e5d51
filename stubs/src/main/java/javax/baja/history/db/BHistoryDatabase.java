// Stand-in for the host framework: the station's history database, kept in memory: each history
// with its records in time order.
package javax.baja.history.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Keeps histories in a LinkedHashMap keyed by id, so getHistories lists them in creation order;
 * lookups and creation lock that map, and creating an id twice throws.
 */
public class BHistoryDatabase
  extends BObject
{
  public HistoryDatabaseConnection getDbConnection(Context cx) { return new HistoryDatabaseConnection(this); }

  public BIHistory[] getHistories()
  {
    synchronized (histories) { return histories.values().toArray(new BIHistory[0]); }
  }

  BIHistory getHistory(BHistoryId id)
  {
    synchronized (histories) { return histories.get(id); }
  }

  BIHistory createHistory(BHistoryConfig config)
  {
    synchronized (histories)
    {
      if (histories.containsKey(config.getId())) throw new IllegalArgumentException("History exists: " + config.getId());
      History h = new History(config);
      histories.put(config.getId(), h);
      return h;
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDatabase.class);

  private final Map<BHistoryId, BIHistory> histories = new LinkedHashMap<>();

  /** A history of this database: its config and its records, oldest first. */
  static final class History
    extends BObject
    implements BIHistory
  {
    History(BHistoryConfig config) { this.config = config; }

    public BHistoryId getId() { return config.getId(); }
    public BHistoryConfig getConfig() { return config; }

    final BHistoryConfig config;
    final List<BHistoryRecord> records = new ArrayList<>();
  }
}
