package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.points.CovRecord;

import javax.baja.sys.BIObject;

/**
 * Sends point values; the result is true when they were delivered.
 */
public interface ISendPointValuesHandler
  extends IMessageHandler<Boolean>
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_POINT_SEND;
  }

  /**
   * Adds a point's present value, or a change of value; the result is the size of the batch so
   * far.
   */
  int add(BIObject point);

  int add(CovRecord change);

  boolean hasData();
}
