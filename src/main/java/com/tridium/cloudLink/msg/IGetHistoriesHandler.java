package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;

import javax.baja.sys.BAbsTime;

/**
 * Asks the cloud for the records of a history in a time range.
 */
public interface IGetHistoriesHandler
  extends IMessageHandler<GetHistoriesResult>
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_HISTORY_GET_DATA;
  }
  /**
   * Adds the query of the history with the cloud id: records from start to end, newest first when
   * descending, at most maxRecordCount, with the record just before and just after the range when
   * asked; the result is the size of the message so far.
   */
  int add(String cloudId, BAbsTime start, BAbsTime end, boolean descending,
          int maxRecordCount, boolean requestPrevRecord, boolean requestNextRecord);
}
