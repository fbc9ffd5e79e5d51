/*
 * Tests the QNX MS/TP platform service against a booted station that has a serial service holding
 * COM2. Each test gets a fresh service and listener; `start` boots the station and adds the
 * service in plain or coprocessor mode, and `stop` shuts it down afterwards. The trunk tests open
 * a driver on /dev/ser2 and send frames, which come back through the `Received` queue. Between
 * frames they change trunk settings, and in coprocessor mode they also poll the statistics
 * counters.
 */
package com.tridium.platMstp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.baja.serial.PortDeniedException;
import javax.baja.sys.BStation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.tridium.platSerial.BSerialPort;
import com.tridium.platSerial.BSerialPortPlatformService;
import com.tridium.sys.station.Station;

class BacnetMstpPlatformServiceQnxTest
{
  /** A station with a serial service holding port COM2 (/dev/ser2), and the MS/TP service added in that mode. */
  private void start(boolean useCoprocessor)
  {
    // The boot string names the service slot "serial", which the next line looks up.
    station = Station.boot("serial=platSerial:SerialPortPlatformService");
    serial = (BSerialPortPlatformService)station.getServices().get("serial");
    BSerialPort port = new BSerialPort();
    port.setOsPortName("/dev/ser2");
    serial.add("COM2", port);
    // The mode must be set before the add, because adding the service is what runs its start
    // against the station.
    svc.setUseCoprocessor(useCoprocessor);
    // The licence is refused, so serviceStarted fails here; the trunks below begin behind it.
    station.getServices().add("mstp", svc);
  }

  @AfterEach
  void stop()
  {
    // `station` stays null in tests that never call `start`, such as the licence test.
    if (station != null) station.stopStation();
  }

  @Test
  void startFailsOnTheRefusedLicence()
  {
    // Both modes are expected to fail the same way with the same message.
    for (boolean useCoprocessor : new boolean[] { false, true })
    {
      svc.setUseCoprocessor(useCoprocessor);
      RuntimeException e = assertThrows(RuntimeException.class, svc::serviceStarted);
      assertEquals("failed to initialize mstp platform driver", e.getMessage());
    }
  }

  @Test
  void driverTrunkCarriesFramesAndSettings()
    throws Exception
  {
    start(false);
    // Opens a trunk on /dev/ser2 with baud 38400 and station address 5, and returns a handle that
    // every later call takes. The trunk holds the COM2 lock, so another owner's open is refused.
    int h = svc.startDriver("/dev/mstp1", "/dev/ser2", 38400, 5, 127, 1, rx);
    assertThrows(PortDeniedException.class, () -> serial.openPort("COM2", "other"));
    carriesFramesAndSettings(h);
    // A trunk that is not on the coprocessor has no statistics object.
    assertNull(svc.getStatistics(h));

    svc.stopDriver(h);
    // Stopping the driver releases COM2, so the same open now succeeds; it is closed at once.
    serial.openPort("COM2", "other").close();
    // After the stop the handle is unknown, so lookups by it are refused.
    assertThrows(IllegalArgumentException.class, () -> svc.getAddress(h));
  }

  @Test
  void coprocessorTrunkCarriesFramesSettingsAndStatistics()
    throws Exception
  {
    start(true);
    int h = svc.startDriver("/dev/mstp2", "/dev/ser2", 38400, 5, 127, 1, rx);
    // The test expects this coprocessor trunk to get handle 2.
    assertEquals(2, h);
    carriesFramesAndSettings(h);

    // The stats object is fetched once; the "getStatistics" parameter asks for a refresh that
    // fills it in later, so the counts are polled rather than read at once.
    EmstpStats stats = svc.getStatistics(h);
    svc.setParameter(h, "getStatistics", "");
    // The two frames sent in `carriesFramesAndSettings` give 2 transmitted and 2 received.
    awaitTxFrames(stats, 2);
    assertEquals(2, stats.getRxFrames());
    // After "resetCounters", a fresh refresh must read back zero transmitted frames.
    svc.setParameter(h, "resetCounters", "");
    svc.setParameter(h, "getStatistics", "");
    awaitTxFrames(stats, 0);

    svc.stopDriver(h);
    // Once the driver stops, its statistics are dropped too.
    assertNull(svc.getStatistics(h));
    serial.openPort("COM2", "other").close();
  }

  @Test
  void refusedCallsAndModeRules()
    throws Exception
  {
    // Edge10 hosts have no coprocessor: the start writes the property back to false.
    System.setProperty("niagara.hostModel", "edge10");
    try
    {
      // Called on a service that is not in any station, so only the host-model check matters here.
      svc.started();
      assertFalse(svc.getUseCoprocessor());
    }
    finally
    {
      // Cleared in `finally` so the property cannot leak into other tests in the same JVM.
      System.clearProperty("niagara.hostModel");
    }

    start(false);
    // A data payload of 1498 bytes is rejected before anything is sent.
    assertThrows(IllegalArgumentException.class, () -> svc.sendFrame(1, (byte)1, new byte[1498], false));
    // /dev/ser9 is not held by the serial service, so the driver cannot take its lock.
    RuntimeException e = assertThrows(RuntimeException.class, () -> svc.startDriver("/dev/mstp1", "/dev/ser9", 38400, 5, 127, 1, rx));
    assertEquals("BacnetMstp: Failed to obtain lock on /dev/ser9", e.getMessage());
    // Handle 42 was never issued.
    assertThrows(RuntimeException.class, () -> svc.stopDriver(42));
    // A null parameter name is refused.
    assertThrows(RuntimeException.class, () -> svc.setParameter(1, null, "1"));
  }

  /** A frame comes back from the trunk's address; the settings apply, a new address to the next frame. */
  private void carriesFramesAndSettings(int h)
    throws InterruptedException
  {
    // The first frame is sent to address 9 and expects a reply. It comes back tagged with the
    // trunk's own address 5, which was given to `startDriver`.
    svc.sendFrame(h, (byte)9, new byte[] { 1, 2, 3 }, true);
    rx.expect(5, new byte[] { 1, 2, 3 }, true);

    // The new address 7 takes effect for the next frame, which is then received tagged with 7.
    svc.setAddress(h, 7);
    assertEquals(7, svc.getAddress(h));
    svc.setBaudRate(h, 76800);
    svc.setMaxMaster(h, 64);
    svc.setMaxInfoFrames(h, 4);
    svc.setParameter(h, "usageTimeout", "30");
    svc.sendFrame(h, (byte)9, new byte[] { 4 }, false);
    rx.expect(7, new byte[] { 4 }, false);
  }

  private static void awaitTxFrames(EmstpStats stats, int n)
    throws InterruptedException
  {
    // Polls every 10 ms for at most 500 rounds, about 5 seconds, then asserts; the stats text is
    // included in the failure message.
    for (int i = 0; i < 500 && stats.getTxFrames() != n; i++) Thread.sleep(10);
    assertEquals(n, stats.getTxFrames(), stats.toString());
  }

  /** The link layer's side: the frames the trunk hands on. */
  static class Received
    extends LinkedBlockingQueue<MstpFrame>
    implements MstpListener
  {
    public void receiveFrame(byte addr, byte[] data, boolean dataExpectingReply)
    {
      // Runs on the driver's thread; the queue hands each frame over to the waiting test thread.
      add(new MstpFrame(addr, data, dataExpectingReply));
    }

    void expect(int addr, byte[] data, boolean dataExpectingReply)
      throws InterruptedException
    {
      // Waits up to 5 seconds. `poll` returns null on timeout, which the next assert reports.
      MstpFrame f = poll(5, TimeUnit.SECONDS);
      assertNotNull(f, "no frame received");
      assertEquals(addr, f.getAddr());
      assertArrayEquals(data, f.getData());
      assertEquals(dataExpectingReply, f.getDataExpectingReply());
    }
  }

  /**
   * JUnit makes a new test instance for each test method, so each test starts with its own service
   * and an empty queue.
   */
  private final BBacnetMstpPlatformServiceQnx svc = new BBacnetMstpPlatformServiceQnx();
  private final Received rx = new Received();
  private BStation station;
  private BSerialPortPlatformService serial;
}
