package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.GetLastTimestampsResult;

import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BAbsTime;

/**
 * The last timestamps of several replies merged into one; where two replies name the same id, the
 * later time is kept.
 */
public class CompositeGetLastTimestampsResult
  implements GetLastTimestampsResult
{
  public void addLastTimestamps(Map<String, BAbsTime> lastTimestamps)
  {
    lastTimestamps.forEach((id, time) -> this.lastTimestamps.merge(id, time, (a, b) -> b.isAfter(a) ? b : a));
  }

  @Override
  public Map<String, BAbsTime> getLastTimestamps()
  {
    return lastTimestamps;
  }

  private final Map<String, BAbsTime> lastTimestamps = new HashMap<>();
}
