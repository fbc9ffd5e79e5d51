/*
 * Tests the Andover string proxy extension inside a booted station. Each test builds a device,
 * point and extension with pointUnderDevice, then passes AndoverDataResponse objects to
 * readResponse. It checks the point's out value and status, along with the extension's raw value,
 * native enable state and fault cause.
 */
package com.tridium.andoverAC256;

import static org.junit.jupiter.api.Assertions.*;

import javax.baja.control.BStringPoint;
import javax.baja.sys.BStation;
import javax.baja.sys.IllegalParentException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.tridium.andoverAC256.enums.BAndoverReadEnabledStateEnum;
import com.tridium.andoverAC256.messages.AndoverDataResponse;
import com.tridium.andoverAC256.point.BAndoverStringProxyExt;
import com.tridium.sys.station.Station;

class AndoverProxyExtTest
{
  /**
   * JUnit Jupiter makes one instance per test method by default, so each test boots its own
   * station, and stop() shuts it down afterwards.
   */
  BStation station = Station.boot();

  @AfterEach
  void stop() { station.stopStation(); }

  /**
   * Builds the tree device, then point, then extension under the running station, so the extension
   * is already running once it is added, as the first test asserts.
   */
  BAndoverStringProxyExt pointUnderDevice(BAndoverReadEnabledStateEnum readEnabled)
  {
    BAndoverDevice device = new BAndoverDevice();
    station.add("andover", device);
    BStringPoint point = new BStringPoint();
    device.add("message", point);
    BAndoverStringProxyExt ext = new BAndoverStringProxyExt("MSG1");
    ext.setReadEnabledState(readEnabled);
    point.add("proxyExt", ext);
    return ext;
  }

  @Test
  void responseBecomesThePointValueOverriddenWhileDisabled()
  {
    BAndoverStringProxyExt ext = pointUnderDevice(BAndoverReadEnabledStateEnum.onEveryRead);
    assertTrue(ext.isRunning());
    // With the response's flag false, the point's out is asserted overridden; the next response,
    // with true, is asserted to clear the override.
    ext.readResponse(new AndoverDataResponse("FAN ON", false));
    BStringPoint point = (BStringPoint)ext.getParentPoint();
    assertEquals("FAN ON", point.getOut().getValue());
    assertTrue(point.getOut().getStatus().isOverridden());
    assertEquals("FAN ON", ext.getRawValue());

    ext.readResponse(new AndoverDataResponse("FAN OFF", true));
    assertEquals("FAN OFF", point.getOut().getValue());
    assertFalse(point.getOut().getStatus().isOverridden());
  }

  @Test
  void enableStateIsTakenOnlyOnTheReadsItsSettingNames()
  {
    // With onlyOnFirstRead, the false flag of the first response is kept and the true of the
    // second is ignored, so the point stays overridden.
    BAndoverStringProxyExt first = pointUnderDevice(BAndoverReadEnabledStateEnum.onlyOnFirstRead);
    first.readResponse(new AndoverDataResponse("A", false));
    first.readResponse(new AndoverDataResponse("B", true));
    assertFalse(first.getNativeEnableState());
    assertTrue(((BStringPoint)first.getParentPoint()).getOut().getStatus().isOverridden());

    // Removing the device frees the slot name "andover", so pointUnderDevice can add a new device
    // under the same name.
    station.remove("andover");
    BAndoverStringProxyExt never = pointUnderDevice(BAndoverReadEnabledStateEnum.never);
    // With never, the response's false flag is not taken, and the native enable state stays true.
    never.readResponse(new AndoverDataResponse("C", false));
    assertTrue(never.getNativeEnableState());
  }

  @Test
  void aBadResponseFailsTheReadAndKeepsTheRawValueUntilAGoodOne()
  {
    BAndoverStringProxyExt ext = pointUnderDevice(BAndoverReadEnabledStateEnum.never);
    ext.readResponse(new AndoverDataResponse("OK"));
    // A null value fails the read: the fault cause names NullPointerException, the raw value keeps
    // "OK" and the point goes into fault.
    ext.readResponse(new AndoverDataResponse(null));
    assertTrue(ext.getStatus().isFault());
    assertTrue(ext.getFaultCause().contains("NullPointerException"));
    assertEquals("OK", ext.getRawValue());
    assertTrue(((BStringPoint)ext.getParentPoint()).getOut().getStatus().isFault());

    ext.readResponse(new AndoverDataResponse("UNOCCUPIED"));
    // A good read clears the fault, so the out prints with {ok} status.
    assertEquals("UNOCCUPIED {ok}", ((BStringPoint)ext.getParentPoint()).getOut().toString());
    assertTrue(ext.getStatus().isOk());
    // An extension added to a device rather than under a point is refused with
    // IllegalParentException.
    assertThrows(IllegalParentException.class, () -> new BAndoverDevice().add("ext", new BAndoverStringProxyExt()));
  }
}
