package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.CloudLinkConstants;

import java.io.IOException;
import java.util.Map;

/**
 * Sends the entities of a model export, in batches.
 */
public interface ISendModelEntitiesHandler
  extends IMessageHandler<ISendModelResult>, AutoCloseable
{
  static String getOperationId()
  {
    return CloudLinkConstants.OP_MODEL_SEND;
  }

  void setProperties(Map<String, Object> properties);

  /**
   * Adds an entity; the result is the size of the batch so far.
   */
  int add(Object entity);

  boolean hasData();

  @Override
  void close() throws IOException;
}
