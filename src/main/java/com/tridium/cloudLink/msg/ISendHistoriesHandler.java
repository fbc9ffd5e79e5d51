package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.history.HistoryItemWrapper;

/**
 * Sends history records in batched messages; the result counts the records a message delivered.
 */
public interface ISendHistoriesHandler
  extends IMessageHandler<SendHistoriesResult>
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_HISTORY_SEND_DATA;
  }
  /**
   * Adds a record; the result is the size of the message so far.
   */
  int add(HistoryItemWrapper item);
  boolean hasData();
}
