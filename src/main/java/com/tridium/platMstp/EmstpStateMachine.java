package com.tridium.platMstp;

import static com.tridium.platMstp.BBacnetMstpPlatformService.log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.baja.serial.BISerialPort;

/**
 * Runs one MS/TP trunk on the coprocessor over its serial port. The coprocessor is the MS/TP node:
 * it passes the token and puts the frames on the line. The state machine hands it the node's
 * settings, forwards the queued frames paced to the line, and queues the frames the coprocessor
 * received for the trunk listener.
 */
public class EmstpStateMachine
  implements Runnable
{
  public EmstpStateMachine(BISerialPort serialPort,
                           LinkedBlockingDeque<MstpFrame> rxQueue,
                           LinkedBlockingDeque<EmstpFrame> txQueue,
                           String trunkName,
                           EmstpStats stats)
  {
    this.in = serialPort.getInputStream();
    this.out = serialPort.getOutputStream();
    this.rxQueue = rxQueue;
    this.txQueue = txQueue;
    this.trunkName = trunkName;
    this.stats = stats;
  }

  @Override
  public void run()
  {
    try
    {
      while (!done)
      {
        EmstpFrame frame = txQueue.pollFirst(POLL_MILLIS, TimeUnit.MILLISECONDS);
        // Settings changed before a frame was queued reach the coprocessor before that frame.
        if (configChanged)
        {
          configChanged = false;
          send(new EmstpFrame(EmstpCommandPrefixEnum.REQ, EmstpCommandEnum.MSTP_CONFIG,
            address, maxMaster, maxInfoFrames, baudRate, usageTimeout));
        }
        if (frame != null)
        {
          send(frame);
          // Leave the coprocessor the time the frame takes on the line, plus the throttle.
          Thread.sleep(txThrottle + frame.getPayloadLength() * 1000L / bytesPerSec);
        }
        while (in.available() > 0)
        {
          receive(EmstpFrame.read(in));
        }
      }
    }
    catch (InterruptedException e)
    {
      log.fine("BacnetMstp: " + trunkName + " state machine interrupted");
    }
    catch (IOException e)
    {
      if (!done)
      {
        log.log(Level.SEVERE, "BacnetMstp: " + trunkName + " lost the coprocessor", e);
      }
    }
  }

  private void receive(EmstpFrame frame)
    throws InterruptedException
  {
    switch (frame.getCommand())
    {
      case MSTP_APP_RX ->
      {
        if (!rxQueue.offerLast(frame.getMstpFrame(), POLL_MILLIS, TimeUnit.MILLISECONDS))
        {
          log.warning("BacnetMstp: " + trunkName + " receive queue full, frame dropped");
        }
      }
      case MSTP_STATISTICS ->
      {
        int[] counters = frame.getInts();
        stats.setCounters(counters[0], counters[1]);
      }
      default -> log.fine("BacnetMstp: " + trunkName + " ignored " + frame.getCommand());
    }
  }

  private synchronized void send(EmstpFrame frame)
    throws IOException
  {
    frame.write(out);
  }

  private void request(EmstpCommandEnum command)
  {
    try
    {
      send(new EmstpFrame(EmstpCommandPrefixEnum.REQ, command));
    }
    catch (IOException e)
    {
      log.log(Level.WARNING, "BacnetMstp: " + trunkName + " cannot send " + command, e);
    }
  }

////////////////////////////////////////////////////////////////
// Settings
////////////////////////////////////////////////////////////////

  public int getAddress()
  {
    return address;
  }

  public void setAddress(int address)
  {
    this.address = address;
    configChanged = true;
  }

  public void setMaxMaster(int maxMaster)
  {
    this.maxMaster = maxMaster;
    configChanged = true;
  }

  public void setMaxInfoFrames(int maxInfoFrames)
  {
    this.maxInfoFrames = maxInfoFrames;
    configChanged = true;
  }

  public void setBaudRate(BBacnetMstpBaudRate baudRate)
  {
    this.baudRate = baudRate.getBaudRate();
    configChanged = true;
  }

  public void setUsageTimeout(int usageTimeout)
  {
    this.usageTimeout = usageTimeout;
    configChanged = true;
  }

  /**
   * The pause in milliseconds after each frame handed to the coprocessor.
   */
  public void setTxThrottle(int txThrottle)
  {
    this.txThrottle = txThrottle;
  }

  /**
   * The speed of the MS/TP line, which paces the frames handed to the coprocessor.
   */
  public void setBytesPerSec(int bytesPerSec)
  {
    this.bytesPerSec = bytesPerSec;
  }

////////////////////////////////////////////////////////////////
// Coprocessor commands
////////////////////////////////////////////////////////////////

  public void stopTokenPassing()
  {
    request(EmstpCommandEnum.MSTP_STOP_TOKEN);
  }

  public void exitCoprocessorMode()
  {
    request(EmstpCommandEnum.EXIT_COPROCESSOR);
  }

  public void resetCounters()
  {
    stats.reset();
    request(EmstpCommandEnum.MSTP_RESET_COUNTERS);
  }

  /**
   * Ask the coprocessor for its counters; they reach the statistics when it answers.
   */
  public void pollStatistics()
  {
    request(EmstpCommandEnum.MSTP_STATISTICS);
  }

  public void incrementQueueFullCount()
  {
    stats.incrementQueueFullCount();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final long POLL_MILLIS = 10;

  Thread myThread;
  volatile boolean done;

  private final InputStream in;
  private final OutputStream out;
  private final LinkedBlockingDeque<MstpFrame> rxQueue;
  private final LinkedBlockingDeque<EmstpFrame> txQueue;
  private final String trunkName;
  private final EmstpStats stats;
  private volatile boolean configChanged = true;
  private volatile int address;
  private volatile int maxMaster;
  private volatile int maxInfoFrames;
  private volatile int baudRate;
  private volatile int usageTimeout = 20;
  private volatile int txThrottle;
  private volatile int bytesPerSec;
}
