package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.msg.SendHistoriesResult;

/**
 * How many history records a Forge message delivered.
 */
public class ForgeAmqpSendHistoriesResult
  implements SendHistoriesResult
{
  public ForgeAmqpSendHistoriesResult(int count)
  {
    this.count = count;
  }

  @Override
  public int getRecordCount()
  {
    return count;
  }

  private final int count;
}
