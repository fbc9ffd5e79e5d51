package com.tridium.platMstp;

/**
 * Statistics of one coprocessor trunk: the frames the coprocessor sent and received on the MS/TP
 * line, as last polled, and how often the station's transmit queue filled up.
 */
public class EmstpStats
{
  public EmstpStats(String portName, String trunkName)
  {
    this.portName = portName;
    this.trunkName = trunkName;
  }

  public synchronized int getTxFrames()
  {
    return txFrames;
  }

  public synchronized int getRxFrames()
  {
    return rxFrames;
  }

  public synchronized int getQueueFullCount()
  {
    return queueFullCount;
  }

  synchronized void setCounters(int txFrames, int rxFrames)
  {
    this.txFrames = txFrames;
    this.rxFrames = rxFrames;
  }

  synchronized void incrementQueueFullCount()
  {
    queueFullCount++;
  }

  synchronized void reset()
  {
    txFrames = 0;
    rxFrames = 0;
    queueFullCount = 0;
  }

  @Override
  public synchronized String toString()
  {
    return trunkName + " on " + portName + ": sent " + txFrames + ", received " + rxFrames + ", queue full " + queueFullCount;
  }

  private final String portName;
  private final String trunkName;
  private int txFrames;
  private int rxFrames;
  private int queueFullCount;
}
