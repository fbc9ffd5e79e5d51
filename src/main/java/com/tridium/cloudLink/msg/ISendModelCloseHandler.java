/*
 * Handler for the message that closes a model export; it carries set properties, and its response
 * is read into a property map.
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;

import java.io.IOException;
import java.util.Map;

/**
 * Closes a model export.
 */
public interface ISendModelCloseHandler
  extends IMessageHandler<Map<String, Object>>, AutoCloseable
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_MODEL_CLOSE_SEND;
  }

  void setProperties(Map<String, Object> properties);

  @Override
  void close() throws IOException;
}
