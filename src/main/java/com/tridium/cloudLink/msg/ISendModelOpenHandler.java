package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;

import java.util.Map;

/**
 * Opens a model export; the result holds the properties the export goes on with.
 */
public interface ISendModelOpenHandler
  extends IMessageHandler<Map<String, Object>>
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_MODEL_OPEN_SEND;
  }

  void setProperties(Map<String, Object> properties);
}
