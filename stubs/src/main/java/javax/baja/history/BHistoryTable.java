// Stand-in for the host framework: records of a history read into a table, with the context they
// were read under.
package javax.baja.history;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryTable
  extends BObject
  implements BITable<BHistoryRecord>
{
  public BHistoryTable(List<? extends BHistoryRecord> records, Context cx)
  {
    this.records = new ArrayList<>(records);
    this.cx = cx;
  }

  public TableCursor<BHistoryRecord> cursor()
  {
    return new TableCursor<BHistoryRecord>()
    {
      public boolean next() { return ++index < records.size(); }
      public BHistoryRecord get() { return records.get(index); }
      public Context getContext() { return cx; }

      private int index = -1;
    };
  }

  public int size() { return records.size(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryTable.class);

  private final List<BHistoryRecord> records;
  private final Context cx;
}
