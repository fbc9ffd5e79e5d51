/*
 * Checks how opening the Forge model channel config pairs BACnet points with trend log imports and
 * assigns cloud ids. Each test boots a station and adds a network with one device, then builds
 * points and imports with the point and historyImport helpers. Those helpers tie each point and
 * import to an object identifier by instance number, and pairing follows equal identifiers.
 * openModel returns a future and fills the properties map it is given; the job helper supplies the
 * job it needs. The station field is stopped after each test.
 */
package com.tridium.cloudLink.model;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.bacnet.history.BBacnetTrendLogImport;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.model.BModelIdSourceState;
import com.tridium.cloudLink.forge.util.CloudLinkForgeTagUtil;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.sys.station.Station;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.datatypes.BBacnetDeviceObjectPropertyReference;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.control.BStringPoint;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.job.BJob;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.tag.Id;
import javax.baja.util.BTypeSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CloudIdsTest
{
  /**
   * Set by each test and stopped by stop.
   */
  private BStation station;
  /**
   * The device that point and historyImport add to; it must be set before they are called.
   */
  private BBacnetDevice device;

  @AfterEach
  void stop()
  {
    // Runs even when a test fails, so no booted station outlives its test.
    station.stopStation();
  }

  /** Job 3: the model's open pairs each BACnet point with the history import of the same object:
   *  the point gets the import's history id, both share one cloud id (the driver point id by
   *  default), the import its data type; a point without an import loses its history id. */
  @Test
  void openingTheModelPairsPointsWithHistoryImports()
    throws Exception
  {
    station = Station.boot("history:HistoryService", "tagdictionary:TagDictionaryService");
    BBacnetNetwork network = new BBacnetNetwork();
    station.add("Bacnet", network);
    device = new BBacnetDevice();
    device.setObjectId(BBacnetObjectIdentifier.make(8, 100));
    network.add("ahu", device);
    // zone and zoneLog share instance 1, so the open pairs them.
    BStringPoint zone = point("zone", 1);
    BBacnetTrendLogImport zoneLog = historyImport("zoneLog", 1);
    ((BHistoryService)station.getServices().get("HistoryService")).getDatabase().getDbConnection(null).createHistory(
      new BHistoryConfig(BHistoryId.make("ahu", "zoneLog"), BTypeSpec.make("history:NumericTrendRecord"), BOrdList.NULL));
    // The history /ahu/zoneLog exists in the database, and zone's driver point id becomes the
    // cloud id of both zone and zoneLog.
    CloudLinkTagUtil.addTag(zone, Id.newId("nc:driverPointId"), BString.make("ahu.zone"));
    BStringPoint supply = point("supply", 3);
    BBacnetTrendLogImport supplyLog = historyImport("supplyLog", 3);
    // supplyLog already has a cloud id, and the open gives that id to supply as well.
    CloudLinkTagUtil.setCloudId(supplyLog, "supply-id");
    BStringPoint fan = point("fan", 2);
    // No import has instance 2, so fan's stale history id tag is removed by the open.
    CloudLinkTagUtil.addTag(fan, ModelConstants.HISTORY_ID, BString.make("/ahu/gone"));

    BForgeModelChannelConfig config = new BForgeModelChannelConfig();
    Map<String, Object> props = new HashMap<>();
    // get blocks until the open completes and props is filled.
    config.openModel(job(), null, props).get();

    assertEquals(BString.make("/ahu/zoneLog"), CloudLinkTagUtil.getTag(zone, ModelConstants.HISTORY_ID).get());
    assertEquals(Optional.of("ahu.zone"), CloudLinkTagUtil.getCloudIdString(zone));
    assertEquals(Optional.of("ahu.zone"), CloudLinkTagUtil.getCloudIdString(zoneLog));
    // The history was created with NumericTrendRecord records, and the import is tagged numeric.
    assertEquals(Optional.of(BString.make("numeric")), CloudLinkTagUtil.getTag(zoneLog, CloudLinkConstants.DATA_TYPE_ID));
    assertEquals(Optional.of("supply-id"), CloudLinkTagUtil.getCloudIdString(supply));
    assertFalse(CloudLinkTagUtil.getTag(fan, ModelConstants.HISTORY_ID).isPresent());
    // Lists the history ids of the paired imports only, so fan's stale /ahu/gone is absent.
    assertEquals(Set.of("/ahu/zoneLog", "/ahu/supplyLog"), props.get(ModelConstants.HISTORY_POINTS));
    assertTrue(props.get("adHocTag") instanceof Map && props.get("adHocRelation") instanceof Map);
    // The first open on a new config yields export id 1.
    assertEquals(1, config.getExportId());

    // By id source: the config's cloud id function, or the driver point id tag when there is one.
    BStringPoint other = point("other", 4);
    CloudLinkTagUtil.addTag(other, Id.newId("nc:driverPointId"), BString.make("ahu.other"));
    config.setPointIdSource(BModelIdSourceState.cloudId);
    // With the cloudId source, the driver point id tag is ignored and a different id is made.
    assertNotEquals("ahu.other", CloudLinkForgeTagUtil.getOrAddCloudId(config, other));
    BStringPoint last = point("last", 5);
    CloudLinkTagUtil.addTag(last, Id.newId("nc:driverPointId"), BString.make("ahu.last"));
    config.setPointIdSource(BModelIdSourceState.driverPointId);
    // With the driverPointId source, the tag's value is used and is also stored as the point's
    // cloud id.
    assertEquals("ahu.last", CloudLinkForgeTagUtil.getOrAddCloudId(config, last));
    assertEquals("ahu.last", CloudLinkTagUtil.getCloudIdString(last).get());
  }

  /** Two history imports of one object stop the pairing: the open fails with the duplicate. */
  @Test
  void duplicateHistoryImportsFailTheOpen()
  {
    station = Station.boot("history:HistoryService");
    BBacnetNetwork network = new BBacnetNetwork();
    station.add("Bacnet", network);
    device = new BBacnetDevice();
    device.setObjectId(BBacnetObjectIdentifier.make(8, 100));
    network.add("ahu", device);
    point("zone", 1);
    historyImport("zoneLog", 1);
    // Both imports reference instance 1, the same object as zone, so the pairing is ambiguous.
    historyImport("zoneLog2", 1);

    CompletableFuture<Map<String, Object>> open = new BForgeModelChannelConfig().openModel(job(), null, new HashMap<>());
    // The failure surfaces through the future, so get wraps it in an ExecutionException.
    ExecutionException e = assertThrows(ExecutionException.class, open::get);
    assertTrue(e.getCause().getMessage().contains("duplicate history import"), String.valueOf(e));
  }

  /**
   * Adds a string point to the device's points with a proxy extension whose object identifier
   * carries instance, the key on which the open pairs it.
   */
  private BStringPoint point(String name, int instance)
  {
    BStringPoint point = new BStringPoint();
    BBacnetProxyExt ext = new BBacnetProxyExt();
    ext.setObjectId(BBacnetObjectIdentifier.make(0, instance));
    point.add("proxyExt", ext);
    device.getPoints().add(name, point);
    return point;
  }

  /**
   * Adds a trend log import directly under the device that references the object with instance;
   * for zoneLog, the history id it sets reads back as /ahu/zoneLog.
   */
  private BBacnetTrendLogImport historyImport(String name, int instance)
  {
    BBacnetTrendLogImport imp = new BBacnetTrendLogImport();
    imp.getDeviceObjectProp().set(BBacnetDeviceObjectPropertyReference.objectId, BBacnetObjectIdentifier.make(0, instance));
    imp.setHistoryId(BHistoryId.make("^" + name));
    device.add(name, imp);
    return imp;
  }

  /**
   * A job whose run does nothing, passed to openModel.
   */
  static BJob job()
  {
    return new BJob()
    {
      public void run(Context cx) {}
    };
  }
}
