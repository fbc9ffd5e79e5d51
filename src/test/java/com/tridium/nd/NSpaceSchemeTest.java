/*
 * Tests the nspace ord scheme on a booted station whose NiagaraNetwork holds a folder "east" with
 * one remote station named "remote". Ords of the scheme are expected to resolve to that station's
 * virtual space by name, and "station", an empty name or the session's own station name to the
 * local station's component space; an unknown name is unresolved. A minimal Fox session type lets
 * the tests resolve ords as a client does. Each test boots its own station and @AfterEach stops
 * it.
 */
package com.tridium.nd;

import static org.junit.jupiter.api.Assertions.*;

import javax.baja.driver.BDeviceFolder;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.Type;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.tridium.sys.station.Station;
import com.tridium.util.IFoxSession;

class NSpaceSchemeTest
{
  /** A client's Fox session to the station named. */
  static class FoxSession extends BObject implements BISession, IFoxSession
  {
    FoxSession(String stationName) { this.stationName = stationName; }
    public String getStationName() { return stationName; }
    public Type getType() { return null; }
    private final String stationName;
  }

  BStation station;
  /**
   * Created with the test instance and added under NiagaraNetwork/east by boot, so every test
   * starts with one remote station.
   */
  BNiagaraStation remote = new BNiagaraStation();

  @BeforeEach
  void boot()
  {
    station = Station.boot("NiagaraNetwork=niagaraDriver:NiagaraNetwork");
    BDeviceFolder east = new BDeviceFolder();
    ((BNiagaraNetwork)station.getServices().get("NiagaraNetwork")).add("east", east);
    east.add("remote", remote);
  }

  @AfterEach
  void stop() { station.stopStation(); }

  @Test
  void nspaceOrdsParseAndResolveToTheStationsSpace()
  {
    // Parsing an empty body gives the same instance each time.
    assertSame(BNSpaceScheme.INSTANCE.parse(""), BNSpaceScheme.INSTANCE.parse(""));
    assertEquals("nspace:remote", BNSpaceScheme.INSTANCE.parse("remote").toString());
    assertEquals("station", BNSpaceScheme.INSTANCE.getNavChildSpaceId());

    // An ord naming the remote station resolves to that station's virtual space.
    assertEquals(remote.getVirtual().getVirtualSpace(), BOrd.make("nspace:remote").get());
    // "station" resolves to the local component space rooted at the booted station, and so does an
    // empty body.
    BComponentSpace local = (BComponentSpace)BOrd.make("nspace:station").get();
    assertSame(station, local.getRootComponent());
    assertEquals(local, BOrd.make("nspace:").get());
  }

  @Test
  void aClientFindsTheStationThroughTheNetworkFolders()
  {
    FoxSession session = new FoxSession("supervisor");
    assertEquals(remote.getVirtual().getVirtualSpace(), BOrd.make("nspace:remote").get(session));
    // The session's own station name, "supervisor", resolves to the local station's space.
    assertSame(station, ((BComponentSpace)BOrd.make("nspace:supervisor").get(session)).getRootComponent());
    // "east" is a device folder, not a station, so searching for it by name gives null.
    assertNull(BNSpaceScheme.findStation(station, "east", false, false));
  }

  @Test
  void anUnknownStationIsUnresolved()
  {
    UnresolvedException e = assertThrows(UnresolvedException.class, () -> BOrd.make("nspace:nowhere").get());
    // The message names the station that could not be found.
    assertEquals("Could not find active space for station nowhere", e.getMessage());
    assertThrows(UnresolvedException.class, () -> BOrd.make("nspace:nowhere").get(new FoxSession("supervisor")));
  }
}
