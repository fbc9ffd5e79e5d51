// Stand-in for a device: the MS/TP coprocessor at the far end of a stand-in serial port. It takes
// the station's E-MSTP requests. With no MS/TP line here, each frame it is asked to send while it
// passes the token comes back to the station as a frame received from its own address. It counts
// the frames it sent and received and answers statistics polls; leaving coprocessor mode, or the
// port closing, ends it.
package com.tridium.platSerial;

import com.tridium.platMstp.EmstpCommandEnum;
import com.tridium.platMstp.EmstpCommandPrefixEnum;
import com.tridium.platMstp.EmstpFrame;
import com.tridium.platMstp.MstpFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class MstpCoprocessor
  implements Runnable
{
  MstpCoprocessor(InputStream fromHost, OutputStream toHost)
  {
    this.fromHost = fromHost;
    this.toHost = toHost;
  }

  public void run()
  {
    try
    {
      for (EmstpFrame req = EmstpFrame.read(fromHost); req.getCommand() != EmstpCommandEnum.EXIT_COPROCESSOR; req = EmstpFrame.read(fromHost))
      {
        switch (req.getCommand())
        {
          case MSTP_CONFIG ->
          {
            address = req.getInts()[0];
            tokenPassing = true;
          }
          case MSTP_STOP_TOKEN -> tokenPassing = false;
          case MSTP_RESET_COUNTERS -> sent = received = 0;
          case MSTP_STATISTICS -> new EmstpFrame(EmstpCommandPrefixEnum.RSP, EmstpCommandEnum.MSTP_STATISTICS, sent, received).write(toHost);
          case MSTP_APP_TX ->
          {
            if (!tokenPassing) break;
            MstpFrame f = req.getMstpFrame();
            sent++;
            received++;
            new EmstpFrame(EmstpCommandPrefixEnum.RSP, EmstpCommandEnum.MSTP_APP_RX,
              new MstpFrame((byte)address, f.getData(), f.getDataExpectingReply())).write(toHost);
          }
          default -> {}
        }
      }
    }
    catch (IOException e)
    {
      // the port closed
    }
  }

  private final InputStream fromHost;
  private final OutputStream toHost;
  private int address;
  private boolean tokenPassing;
  private int sent;
  private int received;
}
