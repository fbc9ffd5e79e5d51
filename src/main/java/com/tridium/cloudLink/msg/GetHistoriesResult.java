package com.tridium.cloudLink.msg;

import java.util.List;
import java.util.Map;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.user.BUser;

/**
 * The records the cloud holds for a history query, by system id and history id.
 */
public interface GetHistoriesResult
{
  Map<String, Map<BHistoryId, RecordsWithContext>> getHistoriesMap();

  /**
   * The context of a query result: the base context with the facet HISTORY_QUERY_RESULT_COUNT
   * telling how many records the cloud holds for the query.
   */
  static Context makeHistoryQueryResultCountContext(Context base, int count)
  {
    BFacets facets = BFacets.make(base == null ? BFacets.NULL : base.getFacets(),
      BFacets.make(HISTORY_QUERY_RESULT_COUNT, count));
    return new Context()
    {
      @Override
      public BUser getUser() { return base == null ? null : base.getUser(); }

      @Override
      public BFacets getFacets() { return facets; }
    };
  }

  String HISTORY_QUERY_RESULT_COUNT = "historyQueryResultCount";

  /**
   * The records of one history, oldest first unless the query asked for newest first, with the
   * context of the result.
   */
  class RecordsWithContext
  {
    public RecordsWithContext(List<BHistoryRecord> records, Context context)
    {
      this.records = records;
      this.context = context;
    }

    public List<BHistoryRecord> getRecords() { return records; }

    public Context getContext() { return context; }

    private final List<BHistoryRecord> records;
    private final Context context;
  }
}
