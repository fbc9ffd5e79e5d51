/*
 * Runs the cloud backup policy against the in-process identity service held by CloudIdentity. A
 * federated identity authenticator is registered first. Then a backup channel with one policy runs
 * twice: once with the registration host pointed at an unreachable address, and once with the real
 * host restored. Jobs are read by index through ModelTests.awaitJob, so the failing run is job 0
 * and the successful run is job 1. The uploaded zip is taken from the service's recorded backups
 * and unpacked to check its entries.
 */
package com.tridium.cloudLink.backup;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.channel.BBackupChannel;
import com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.forge.auth.CloudIdentity;
import com.tridium.cloudLink.forge.channel.BForgeBackupChannelConfig;
import com.tridium.cloudLink.model.ModelTests;
import com.tridium.cloudLink.util.ProtectedFileUtil;
import com.tridium.json.JSONObject;
import com.tridium.sys.station.Station;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.job.BJobState;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

class CloudBackupTest
{
  /** Job 5: the backup policy's job opens a backup on the platform, streams the station backup zip
   *  through the backup handlers and uploads it; a failure raises the policy's alarm and the next
   *  success returns it to normal. */
  @Test
  void backupPolicyUploadsTheStationBackup()
    throws Exception
  {
    try (CloudIdentity cloud = new CloudIdentity())
    {
      // Boots a station with a job service and a backup service; it is stopped in the finally
      // block.
      BStation station = Station.boot("baja:JobService", "backup:BackupService");
      try
      {
        BFederatedIdentityAuthenticator fdi = register(cloud);
        BBackupChannel channel = new BBackupChannel();
        cloud.ccs.getChannels().add("backup", channel);
        // Checked after the add, once the channel sits under the connection service.
        assertTrue(channel.getChannelConfig() instanceof BForgeBackupChannelConfig);
        BCloudBackupPolicy policy = new BCloudBackupPolicy();
        channel.getPolicies().add("weekly", policy);
        // Gives the station home a config.bog with known content, so that entry can be matched in
        // the uploaded zip.
        Files.writeString(new File(Sys.getStationHome(), "config.bog").toPath(), "<bajaObjectGraph/>");

        String host = fdi.getRegistrationHost();
        // Port 1 on the loopback address is not the identity service, so this first run fails.
        fdi.setRegistrationHost("127.0.0.1:1");
        policy.execute();
        assertEquals(BJobState.failed, ModelTests.awaitJob(0).getJobState());
        assertTrue(policy.getStatus().isAlarm() && policy.getStatus().isUnackedAlarm());
        // Acknowledging the one alarm record clears the unacked flag; the alarm itself only
        // returns to normal after a success.
        assertEquals(BBoolean.TRUE, policy.ackAlarm(ModelTests.alarms(policy).get(0)));
        assertFalse(policy.getStatus().isUnackedAlarm());

        fdi.setRegistrationHost(host);
        policy.setBackupNote("before the upgrade");
        policy.setRetentionPolicy(BCloudBackupRetentionPolicy.Retained);
        policy.execute();
        // If this run failed, the assertion message shows the policy's fault cause.
        assertEquals(BJobState.success, ModelTests.awaitJob(1).getJobState(), policy.getFaultCause());
        assertFalse(policy.getStatus().isAlarm());
        assertEquals(1, cloud.service.getBackups().size());
        // Only one backup was started, so the first value in the starts map belongs to this run.
        JSONObject start = cloud.service.getBackupStarts().values().iterator().next();
        assertEquals("before the upgrade", start.getString("notes"));
        assertEquals("Retained", start.getString("retentionPolicy"));
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(cloud.service.getBackups().values().iterator().next())))
        {
          for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
          {
            entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
          }
        }
        assertEquals("<bajaObjectGraph/>", entries.get("config.bog"));
        // No entry name may contain "backup"; on failure the message lists the names that were
        // found.
        assertTrue(entries.keySet().stream().noneMatch(n -> n.contains("backup")), entries.keySet().toString());
        // The cloudLinkBackup protected directory must hold no files after the upload.
        assertEquals(0, ProtectedFileUtil.makeProtectedFile("cloudLinkBackup").list().length, "the backup file is deleted");
      }
      finally
      {
        station.stopStation();
      }
    }
  }

  /** Registers a federated identity authenticator with the identity service: it gets its device certificate. */
  private static BFederatedIdentityAuthenticator register(CloudIdentity cloud)
    throws Exception
  {
    BFederatedIdentityAuthenticator fdi = new BFederatedIdentityAuthenticator();
    fdi.setRegistrationHost(cloud.service.getAddress());
    // Device UUID delay of 100 milliseconds.
    fdi.setDeviceUuidDelay(BRelTime.make(100));
    cloud.ccs.getAuthenticators().add("fdi", fdi);
    cloud.start();
    // The order matters: start the service, begin registration, wait for a user code, approve that
    // code on the service, then wait for the authenticated state.
    fdi.startRegistration();
    CloudIdentity.await(() -> !fdi.getUserCode().isEmpty(), "the user code");
    cloud.service.approve(fdi.getUserCode());
    CloudIdentity.await(() -> fdi.getAuthenticationState().isAuthenticated(), "the certificate");
    return fdi;
  }
}
