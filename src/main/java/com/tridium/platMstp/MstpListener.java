package com.tridium.platMstp;

/**
 * The BACnet link layer's side of an MS/TP trunk: it is handed each frame the trunk receives.
 */
public interface MstpListener
{
  /**
   * A frame received on the trunk.
   *
   * @param addr the MS/TP address of the station that sent it.
   * @param data the frame's data.
   * @param dataExpectingReply true when the sender waits for a reply.
   */
  void receiveFrame(byte addr, byte[] data, boolean dataExpectingReply);
}
