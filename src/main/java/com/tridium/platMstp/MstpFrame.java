package com.tridium.platMstp;

/**
 * An MS/TP data frame: the MS/TP address it goes to (or, received, came from), its data and
 * whether a reply is expected.
 */
public class MstpFrame
{
  /**
   * An empty frame, filled by each receive of the native driver.
   */
  public MstpFrame()
  {
  }

  public MstpFrame(byte addr, byte[] data, boolean dataExpectingReply)
  {
    this.addr = addr;
    this.data = data;
    this.dataExpectingReply = dataExpectingReply;
  }

  public byte getAddr()
  {
    return addr;
  }

  public byte[] getData()
  {
    return data;
  }

  public boolean getDataExpectingReply()
  {
    return dataExpectingReply;
  }

  // The native driver sets these fields by name.
  private byte addr;
  private byte[] data;
  private boolean dataExpectingReply;
}
