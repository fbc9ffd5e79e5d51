package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;

import java.util.Collection;

/**
 * Asks the cloud for the times of the last history records it holds.
 */
public interface IGetLastTimestampsHandler
  extends IMessageHandler<GetLastTimestampsResult>
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_HISTORY_GET_TIMESTAMP;
  }

  void add(Collection<String> cloudIds);
}
