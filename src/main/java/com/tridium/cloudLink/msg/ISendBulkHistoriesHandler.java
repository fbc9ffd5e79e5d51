package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.history.HistoryItemWrapper;

import java.io.IOException;

/**
 * Sends a backfill of history records as files to upload; the result tells that a file was
 * delivered.
 */
public interface ISendBulkHistoriesHandler
  extends IMessageHandler<SendHistoriesResult>, AutoCloseable
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_HISTORY_SEND_BULK_DATA;
  }
  /**
   * Adds a record; the result is the size of the file so far.
   */
  int add(HistoryItemWrapper item);
  boolean hasData();
  @Override
  void close() throws IOException;
}
