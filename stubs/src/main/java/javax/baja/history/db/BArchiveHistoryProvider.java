// Stand-in for the host framework: a source of histories kept outside the station's database. A
// history query asks an enabled provider for a history the station does not hold and for its
// records in a time range.
package javax.baja.history.db;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BArchiveHistoryProvider
  extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);

  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /** The archived history of the id, or null when the archive has none. */
  public abstract BIHistory getArchiveHistory(BHistoryId id, Context cx);

  /**
   * The archived records of the history from start to end, newest first when descending, at most
   * limit of them, with the record just before and just after the range when asked for; the
   * cursor's context tells how many there are.
   */
  public abstract BITable<BHistoryRecord> timeQuery(BHistoryId id, BAbsTime start, BAbsTime end, boolean descending,
    int limit, boolean previousRecord, boolean nextRecord, Context cx);

  public boolean isParentLegal(BComponent parent) { return parent instanceof BArchiveHistoryProviders; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BArchiveHistoryProvider.class);
}
