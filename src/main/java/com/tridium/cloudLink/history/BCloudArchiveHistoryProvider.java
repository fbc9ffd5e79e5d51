package com.tridium.cloudLink.history;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.msg.GetHistoriesResult;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryTable;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BArchiveHistoryProvider;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Serves the histories the station sent to the cloud as archived histories: a history query is
 * answered by the cloud through the histories channel of the cloud connection service this provider
 * names.
 */
@NiagaraType
@NiagaraProperty(
  name = "cloudConnectionService",
  type = "BOrd",
  defaultValue = "BOrd.NULL"
)
public class BCloudArchiveHistoryProvider
  extends BArchiveHistoryProvider
{
  public static final Property cloudConnectionService = newProperty(0, BOrd.NULL, null);
  public BOrd getCloudConnectionService() { return (BOrd)get(cloudConnectionService); }
  public void setCloudConnectionService(BOrd v) { set(cloudConnectionService, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudArchiveHistoryProvider.class);

  /**
   * The station's history of the id, as the cloud knows it by its cloud id.
   */
  @Override
  public BIHistory getArchiveHistory(BHistoryId id, Context cx)
  {
    return getChannel().getHistory(id.encodeToString());
  }

  /**
   * The records the cloud holds for the history; the cursor's context tells how many the cloud
   * holds for the query.
   */
  @Override
  public BITable<BHistoryRecord> timeQuery(BHistoryId id, BAbsTime start, BAbsTime end, boolean descending,
                                           int limit, boolean previousRecord, boolean nextRecord, Context cx)
  {
    GetHistoriesResult.RecordsWithContext records =
      getChannel().getHistories(id, start, end, descending, limit, previousRecord, nextRecord);
    return new BHistoryTable(records.getRecords(), records.getContext());
  }

  /**
   * The histories channel of the cloud connection service; UnresolvedException when the service or
   * its channel cannot be found.
   */
  private BHistoriesChannel getChannel()
  {
    if (!getEnabled())
    {
      throw new UnresolvedException(getName() + " is disabled");
    }
    BCloudConnectionService ccs = (BCloudConnectionService)getCloudConnectionService().get();
    BHistoriesChannel channel = (BHistoriesChannel)ccs.getChannel(CloudLinkConstants.CLOUD_LINK_CHANNEL_HISTORY);
    if (channel == null)
    {
      throw new UnresolvedException("No histories channel in " + getCloudConnectionService());
    }
    return channel;
  }
}
