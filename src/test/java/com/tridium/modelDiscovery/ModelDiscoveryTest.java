/*
 * Tests model discovery on a booted station with the job service and the discovery service. start
 * builds the BACnet network Bacnet/floor1/ahu with two remote objects, one with a space in its
 * name; tests then run the service's discovery job and read the model.zip it leaves in the station
 * home, call the BACnet discoverer directly on a zip held in memory, and ask the helper classes
 * for the BACnet references of a proxy point and a trend log import. The station and service live
 * in fields shared by start and the @AfterEach stop.
 */
package com.tridium.modelDiscovery;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.datatypes.BBacnetDeviceObjectPropertyReference;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.point.BProxyExt;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.tridium.bacnet.history.BBacnetTrendLogImport;
import com.tridium.json.JSONObject;
import com.tridium.modelDiscovery.util.BHistoryImportHelper;
import com.tridium.modelDiscovery.util.BProxyPointHelper;
import com.tridium.modelDiscovery.util.BProxyPointTagsHelper;
import com.tridium.modelDiscoveryBacnet.BBacnetModelDiscoverer;
import com.tridium.sys.station.Station;

class ModelDiscoveryTest
{
  /** A station with the job and discovery services and BACnet device Bacnet/floor1/ahu holding two objects. */
  private BBacnetDevice start()
  {
    station = Station.boot("baja:JobService", "discovery=modelDiscovery:ModelDiscoveryService");
    service = (BModelDiscoveryService)station.getServices().get("discovery");
    BBacnetNetwork network = new BBacnetNetwork();
    station.add("Bacnet", network);
    BDeviceFolder folder = new BDeviceFolder();
    network.add("floor1", folder);
    BBacnetDevice device = new BBacnetDevice();
    // "Zone Temp" has a space; the tests expect it escaped as Zone$20Temp in zip entry names and
    // in the point's JSON name.
    device.getRemoteObjects().put("Zone Temp", BFacets.make("presentValue", BString.make("21.5"), "units", BString.make("celsius")));
    device.getRemoteObjects().put("Fan", BFacets.make("presentValue", "active"));
    folder.add("ahu", device);
    return device;
  }

  @AfterEach
  void stop()
  {
    // station stays null when a test never reached start or the boot threw, so stop only acts on a
    // booted station.
    if (station != null) station.stopStation();
  }

  @Test
  void serviceDiscoversNetworksAndDevicesThenFiresCompletion()
    throws Exception
  {
    start();
    station.add("other", new BDeviceNetwork());
    List<BValue> events = new CopyOnWriteArrayList<>();
    // Records the value of each component event fired on the service; the list can be appended to
    // from another thread while the test reads it.
    new Subscriber() { public void event(BComponentEvent e) { events.add(e.getValue()); } }.subscribe(service);

    // discover returns an ord, resolved against the station to the running job.
    BJob job = (BJob)service.discover().get(station);
    DiscoveryUtils.waitForJob(job, new JobLog(), "discovery");
    assertEquals(BJobState.success, job.getJobState());
    // Exactly one event is expected, carrying the service's model file, after the job finishes.
    assertEquals(List.of(service.getModelFile()), events);
    // A network with no matching discoverer is logged, not failed: the job still ends in success.
    assertTrue(Arrays.asList(job.log().getMessages()).contains("No model discoverer for slot:/other"), Arrays.toString(job.log().getMessages()));

    // Read as the model discovery export policy reads it.
    Map<String, JSONObject> entries = new TreeMap<>();
    try (ZipFile zip = new ZipFile(new File(Sys.getStationHome(), "modelDiscovery/model.zip")))
    {
      for (ZipEntry e : zip.stream().toList()) entries.put(e.getName(), DiscoveryUtils.readJSONObject(zip.getInputStream(e)));
    }
    // Sorted by the TreeMap, the zip holds one entry per point and one networkInfo.json for the
    // network, with no entries for the folder or the device.
    assertEquals(List.of("Bacnet/floor1/ahu/Fan.json", "Bacnet/floor1/ahu/Zone$20Temp.json", "Bacnet/networkInfo.json"),
      List.copyOf(entries.keySet()));
    JSONObject network = entries.get("Bacnet/networkInfo.json");
    assertEquals("bacnet:BacnetNetwork", network.optString("type"));
    // Only the length of cloudId is checked, 36 characters, since its value is not fixed.
    assertEquals(36, network.optString("cloudId").length());
    JSONObject zone = entries.get("Bacnet/floor1/ahu/Zone$20Temp.json");
    assertEquals("Zone$20Temp", zone.optString("name"));
    assertEquals("{\"presentValue\":\"21.5\",\"units\":\"celsius\"}", zone.get("facets").toString());
  }

  @Test
  void bacnetDiscovererWritesPointInfoAndLogsWhatItCannotWrite()
    throws Exception
  {
    BBacnetDevice device = start();
    BBacnetModelDiscoverer discoverer = new BBacnetModelDiscoverer();
    BJob job = new BJob() { public void run(Context cx) {} };
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(buf))
    {
      // Called on the network it returns false and, as the log shows, writes nothing; on the
      // device it returns true.
      assertFalse(discoverer.discoverModelInfo(out, (BDeviceNetwork)device.getNetwork(), job));
      assertTrue(discoverer.discoverModelInfo(out, device, job));
      // After a device pass, the discoverer's per-device maps are left empty.
      assertTrue(discoverer.pointsMap.isEmpty() && discoverer.facetsMap.isEmpty());
      // The same points again: their entries exist, so each is logged and skipped.
      assertTrue(discoverer.discoverModelInfo(out, device, job));
    }

    Map<String, String> entries = new TreeMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(buf.toByteArray())))
    {
      // ZipInputStream reads entries in order; each readJSONObject reads the current entry's data.
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), DiscoveryUtils.readJSONObject(in).toString());
    }
    // Only two entries, although the points were passed twice: the second pass added nothing.
    assertEquals(Map.of(
      "Bacnet/floor1/ahu/Fan.json", "{\"name\":\"Fan\",\"path\":\"Bacnet/floor1/ahu/Fan\",\"facets\":{\"presentValue\":\"active\"}}",
      "Bacnet/floor1/ahu/Zone$20Temp.json", "{\"name\":\"Zone$20Temp\",\"path\":\"Bacnet/floor1/ahu/Zone$20Temp\",\"facets\":{\"presentValue\":\"21.5\",\"units\":\"celsius\"}}"),
      entries);
    List<String> log = Arrays.asList(job.log().getMessages());
    // The first log line comes from the network call.
    assertEquals("A BACnet network is discovered device by device", log.get(0));
    assertTrue(log.contains("Found 2 points on ahu"), log.toString());
    // One "Cannot write point" message per point of the second pass, so two.
    assertEquals(2, log.stream().filter(m -> m.startsWith("Cannot write point Bacnet/floor1/ahu/")).count(), log.toString());
  }

  @Test
  void helpersAnswerForTheBacnetTypesTheRegistryFinds()
  {
    BBacnetDevice device = start();
    // Device object id 8:100; the point and the import both refer to object 0:1.
    device.setObjectId(BBacnetObjectIdentifier.make(8, 100));
    BBacnetProxyExt ext = new BBacnetProxyExt();
    ext.setObjectId(BBacnetObjectIdentifier.make(0, 1));
    device.getPoints().add("zone", ext);
    BBacnetTrendLogImport imp = new BBacnetTrendLogImport();
    imp.getDeviceObjectProp().set(BBacnetDeviceObjectPropertyReference.objectId, BBacnetObjectIdentifier.make(0, 1));
    device.add("zoneLog", imp);

    // A point and its history import pair up: the import takes the device id of its device.
    assertEquals(Optional.of("8:100,0:1,85"), BProxyPointHelper.getReference(ext));
    // The import has no device id of its own, so it is expected to take 8:100 from the device it
    // sits under.
    assertEquals(Optional.of("8:100,0:1,85"), BHistoryImportHelper.getReference(imp));
    assertFalse(imp.getDeviceObjectProp().isDeviceIdUsed(), "the import's own reference is left as it was");
    // An import naming its own device keeps it.
    imp.getDeviceObjectProp().setDeviceId(BBacnetObjectIdentifier.make(8, 7));
    // With its own device id set, the import's reference uses 8:7 instead of the device's.
    assertEquals(Optional.of("8:7,0:1,85"), BHistoryImportHelper.getReference(imp));

    // A proxy extension not placed under any device has no reference.
    assertEquals(Optional.empty(), BProxyPointHelper.getReference(new BBacnetProxyExt()), "no device");
    // An anonymous BProxyExt subclass has no registered type, so no helper answers for it.
    assertEquals(Optional.empty(), BProxyPointHelper.getReference(new BProxyExt() {}), "not a registered type");
    // With a null second argument the tag fetch gives an empty map.
    assertEquals(Map.of(), BProxyPointTagsHelper.fetchRemoteTags(ext, null));
  }

  /**
   * Set by start and read by stop; null until start runs.
   */
  private BStation station;
  private BModelDiscoveryService service;
}
