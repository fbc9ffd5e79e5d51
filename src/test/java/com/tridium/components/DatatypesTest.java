/*
 * Checks datatype components from several driver modules. It covers the point list's copying and
 * name escaping, the parent restriction and slot metadata of two device datatypes, and the
 * defaults and slot metadata of two camera datatypes. Each case builds the objects directly and
 * asserts on their getters, flags and facets.
 */
package com.tridium.components;

import static org.junit.jupiter.api.Assertions.*;

import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.IllegalParentException;

import org.junit.jupiter.api.Test;

import com.tridium.andoverAC256.BAndoverDevice;
import com.tridium.andoverAC256.datatypes.BPrintStatusReadings;
import com.tridium.andoverAC256.datatypes.BProgramReloadSettings;
import com.tridium.ccn.components.BFidPointConfig;
import com.tridium.ccn.components.BFidPointList;
import com.tridium.naxisVideo.identify.BAxisVideoCameraDeviceId;
import com.tridium.naxisVideo.util.BAxisUserNameAndPassword;

class DatatypesTest
{
  @Test
  void fidPointListAddsACopyPerEscapedName()
  {
    // Both configs share one name, so the list keeps a single entry. It is a copy of the first
    // config: device type -1 is kept, the raw text stays in getEUC, and the space is escaped as
    // $20 in the name.
    BFidPointConfig a = new BFidPointConfig(1, (byte)-1, (byte)2, "Supply Temp");
    BFidPointConfig b = new BFidPointConfig(2, (byte)3, (byte)4, "Supply Temp");
    BFidPointList list = new BFidPointList(new BFidPointConfig[] { a, b });
    BFidPointConfig[] points = list.getPointList();
    assertEquals(1, points.length);
    assertNotSame(a, points[0]);
    assertEquals(-1, points[0].getDeviceType());
    assertEquals("Supply Temp", points[0].getEUC());
    assertEquals("Supply$20Temp", points[0].getName());
    // A null list is rejected with NullPointerException rather than being treated as empty.
    assertThrows(NullPointerException.class, () -> list.setPointList(null));
  }

  @Test
  void andoverDatatypesLiveOnlyUnderTheDevice()
  {
    BAndoverDevice device = new BAndoverDevice();
    device.add("status", new BPrintStatusReadings());
    device.add("reload", new BProgramReloadSettings());
    BPrintStatusReadings status = (BPrintStatusReadings)device.get("status");
    assertEquals("-", status.getIouCommFaults());
    assertEquals(67, status.getFlags(BPrintStatusReadings.unitNumber));
    assertEquals(16, ((BProgramReloadSettings)device.get("reload")).getFacets(BProgramReloadSettings.lBusIousAtStartup).geti("max", 0));
    // The same type added under a plain component fails, so these datatypes accept only the device
    // as their parent.
    assertThrows(IllegalParentException.class, () -> new BComponent().add("status", new BPrintStatusReadings()));
  }

  @Test
  void axisDatatypesOverrideTheirDefaults()
  {
    BAxisVideoCameraDeviceId id = new BAxisVideoCameraDeviceId();
    assertEquals("###.###.###.###", id.getUrlAddress());
    assertEquals(443, id.getWebPort());
    BAxisUserNameAndPassword up = new BAxisUserNameAndPassword();
    assertEquals(2, up.getPropertiesArray().length);
    assertEquals("ed.un", up.getFacets(BAxisUserNameAndPassword.password).gets("mgrInclude", null));
    assertTrue(up.getPassword().isDefault());
    // A result of zero after masking shows the username slot is not hidden.
    assertEquals(0, up.getFlags(BAxisUserNameAndPassword.username) & Flags.HIDDEN);
  }
}
