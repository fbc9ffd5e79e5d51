package com.tridium.cloudLink.points;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;

/**
 * A change of value of a point: the point's id, its new value with status, and when it changed.
 */
public class CovRecord
{
  public CovRecord(String id, BStatusValue statusValue, BAbsTime timeStamp)
  {
    this.id = id;
    this.statusValue = statusValue;
    this.timeStamp = timeStamp;
  }

  public String getId() { return id; }

  public BStatusValue getStatusValue() { return statusValue; }

  public BAbsTime getTimeStamp() { return timeStamp; }

  private final String id;
  private final BStatusValue statusValue;
  private final BAbsTime timeStamp;
}
