package com.tridium.cloudLink.msg;

/**
 * How many history records a send delivered.
 */
public interface SendHistoriesResult
{
  int getRecordCount();
}
