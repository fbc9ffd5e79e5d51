package com.tridium.cloudLink.msg;

import java.util.Map;

import javax.baja.sys.BAbsTime;

/**
 * The times of the last history records the cloud holds, by cloud id.
 */
public interface GetLastTimestampsResult
{
  Map<String, BAbsTime> getLastTimestamps();
}
