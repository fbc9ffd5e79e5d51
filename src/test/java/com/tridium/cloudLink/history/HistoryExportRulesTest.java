/*
 * Checks how the auto export records exclusions and how it behaves when the channel cannot run.
 * Exclusions live in the config's excluded-history-ids folder under the slot-escaped encoded
 * history id, holding an integer of combined reason bits, which the reason helper reads back. The
 * first test starts on a bare channel, then boots a station with a history service so that
 * getHistoryIdSet has stored histories to filter. The second test boots a connection service on
 * the Forge platform so that the service is in fatal fault. Each booted station is stopped in a
 * finally block, so a failed assertion does not leave it running.
 */
package com.tridium.cloudLink.history;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.forge.ForgeConstants;
import com.tridium.cloudLink.forge.auth.CloudIdentity;
import com.tridium.sys.station.Station;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrdList;
import javax.baja.util.BTypeSpec;
import javax.baja.history.BHistoryService;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BInteger;
import javax.baja.sys.BStation;
import javax.baja.sys.IllegalChildException;

import org.junit.jupiter.api.Test;

class HistoryExportRulesTest
{
  /** Exclusion reasons combine and come off one at a time; invalid reasons change nothing; an
   *  entry of the old form becomes a manager exclusion under its id; only reasons other than a
   *  missing cloud id keep a history from the auto export; one auto export a container. */
  @Test
  void exclusionRules()
  {
    BHistoriesChannel channel = new BHistoriesChannel();
    BCloudHistoryAutoExportConfig export = channel.getExports().getAutoExport();
    BHistoryId a = BHistoryId.make("station", "a");
    export.excludeHistoryId(a, BCloudHistoryAutoExportConfig.EXCLUDED_BY_TAG);
    export.excludeHistoryId(a, BCloudHistoryAutoExportConfig.EXCLUDED_BY_MANAGER);
    export.excludeHistoryId(a, 8);
    // The tag reason is 1 and the manager reason 2, so they combine to 1 | 2 = 3; the 8 leaves no
    // mark and the value stays 3.
    assertEquals(3, reason(export, a));
    export.removeExclusion(a, BCloudHistoryAutoExportConfig.EXCLUDED_BY_TAG);
    assertEquals(2, reason(export, a));
    export.removeExclusion(a, BCloudHistoryAutoExportConfig.EXCLUDED_BY_MANAGER);
    // Removing the last remaining reason deletes the entry instead of leaving a zero behind.
    assertNull(export.getExcludedHistoryIds().get(SlotPath.escape(a.encodeToString())));

    BStation station = Station.boot("history:HistoryService");
    try
    {
      BHistoryService service = (BHistoryService)station.getServices().get("HistoryService");
      BHistoryId old = BHistoryId.make("station", "old"), noCloudId = BHistoryId.make("station", "noCloudId");
      try (HistoryDatabaseConnection conn = service.getDatabase().getDbConnection(null))
      {
        // Creating the histories gives getHistoryIdSet stored histories to filter; a is created as
        // well, so with its reasons removed it must appear in the set.
        for (BHistoryId id : new BHistoryId[] { old, noCloudId, a })
          conn.createHistory(new BHistoryConfig(id, BTypeSpec.make(BNumericTrendRecord.TYPE), BOrdList.NULL));
      }
      // An entry of the old form: a bare history id under an arbitrary slot name, instead of a
      // reason integer under the escaped id.
      export.getExcludedHistoryIds().add("entry", old);
      export.excludeHistoryId(noCloudId, BCloudHistoryAutoExportConfig.EXCLUDED_NO_CLOUDID);
      // old is kept out by its manager exclusion, while noCloudId stays in because a missing cloud
      // id alone does not block the auto export.
      assertEquals(java.util.Set.of(noCloudId, a), export.getHistoryIdSet());
      // Reading under old's escaped id gives 2, so the old-form entry was rewritten as a manager
      // exclusion keyed by its id.
      assertEquals(2, reason(export, old));
    }
    finally
    {
      station.stopStation();
    }

    // The exports container already holds its auto export, so adding a second one is refused with
    // this exact message.
    IllegalChildException twice = assertThrows(IllegalChildException.class,
      () -> channel.getExports().add("another", new BCloudHistoryAutoExportConfig()));
    assertEquals("Only one cloudLink:CloudHistoryAutoExportConfig is allowed here", twice.getMessage());
  }

  /** Behind the refused licence the channel does not start its work: activation does nothing and no
   *  archive provider is installed; an export through a channel that is not operational fails. */
  @Test
  void behindTheLicence()
    throws Exception
  {
    BStation station = Station.boot("cloudLink:CloudConnectionService", "history:HistoryService");
    try
    {
      BCloudConnectionService ccs = (BCloudConnectionService)station.getServices().get("CloudConnectionService");
      ccs.setPlatformType(ForgeConstants.CLOUD_LINK_FORGE_PLATFORM);
      BHistoriesChannel channel = new BHistoriesChannel();
      ccs.getChannels().add("histories", channel);
      // With the Forge platform set, the service is in fatal fault, which is the state under which
      // the channel must not start.
      assertTrue(ccs.isFatalFault());
      assertNull(channel.activateChannel());
      BHistoryService service = (BHistoryService)station.getServices().get("HistoryService");
      assertEquals(0, service.getArchiveHistoryProviders().getChildren(BCloudArchiveHistoryProvider.class).length);

      // A disabled channel is not operational, so the export below has to fail.
      channel.setEnabled(false);
      BCloudHistoryAutoExportConfig export = channel.getExports().getAutoExport();
      export.execute();
      // execute does not wait for the export, so the test waits for lastFailure to be set before
      // it reads the fault cause and the status.
      CloudIdentity.await(() -> !export.getLastFailure().isNull(), "the failed export");
      assertEquals("History channel is not operational", export.getFaultCause());
      assertTrue(export.getStatus().isFault());
    }
    finally
    {
      station.stopStation();
    }
  }

  /**
   * Reads the reason bits stored under the escaped id; when there is no entry, get returns null
   * and getInt throws a NullPointerException.
   */
  private static int reason(BCloudHistoryAutoExportConfig export, BHistoryId id)
  {
    return ((BInteger)export.getExcludedHistoryIds().get(SlotPath.escape(id.encodeToString()))).getInt();
  }
}
