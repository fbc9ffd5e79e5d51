package com.tridium.cloudLink.history;

import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.forge.ForgeConstants;
import com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.forge.auth.BRpkAuthenticator;
import com.tridium.cloudLink.forge.auth.CloudIdentity;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.transport.AmqpBroker;
import com.tridium.cloudLink.transport.BAmqpTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import com.tridium.cloudLink.CloudLinkConstants;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrdList;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.util.BTypeSpec;
import javax.baja.sys.BStation;
import javax.baja.sys.StartTree;
import javax.baja.sys.Sys;

import peers.cloud.Azurite;
import peers.cloud.IotHub;

/**
 * Test helper: the cloud side (identity service, IoT hub, blob storage in Azurite) on loopback and
 * trusted by the station and the blob client; a station, not started, whose history service runs
 * and whose connection service runs its folders only (the licensed service start never runs): its
 * RPK authenticator is authenticated, its federated identity authenticator names the hub as its
 * host, and its histories channel holds the config of the cloud platform's config factory.
 */
public final class CloudHistories implements AutoCloseable
{
  public CloudHistories() throws Exception
  {
    identity = new CloudIdentity();
    hub = new IotHub(new InetSocketAddress("127.0.0.1", 0));
    File dir = Files.createTempDirectory("cloud").toFile();
    File cert = new File(dir, "hub.pem");
    hub.writeTls(cert, new File(dir, "hub.key"));
    trust = new File(Sys.getStationHome(), "security/userTrustStore/hub.pem");
    Files.copy(cert.toPath(), trust.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setCertificateEntry("hub", hub.getCertificate());
    File storeFile = new File(dir, "trust.p12");
    try (FileOutputStream out = new FileOutputStream(storeFile)) { store.store(out, "trust".toCharArray()); }
    System.setProperty("javax.net.ssl.trustStore", storeFile.getAbsolutePath());
    System.setProperty("javax.net.ssl.trustStorePassword", "trust");
    azurite = new Azurite(new File(dir, "blobs"), cert, new File(dir, "hub.key"));
    hub.setBlobStorage(azurite.getEndpoint(), Azurite.ACCOUNT, azurite.getAccountKey());
    identity.service.setIotHub(hub.getAddress(), hub.getSharedAccessKey());

    station = new BStation();
    historyService = new BHistoryService();
    station.getServices().add("HistoryService", historyService);
    station.getServices().add("CloudConnectionService", identity.ccs);
    StartTree.mount(station);
    StartTree.start(historyService);

    identity.ccs.setPlatformType(ForgeConstants.CLOUD_LINK_FORGE_PLATFORM);
    rpk = identity.rpk(null);
    fdi = new BFederatedIdentityAuthenticator();
    fdi.setRegistrationHost(hub.getAddress());
    identity.ccs.getAuthenticators().add("fdi", fdi);
    identity.ccs.getTransports().add("amqp", amqp);
    channel = new BHistoriesChannel();
    identity.ccs.getChannels().add("histories", channel);
    identity.start();
    config = (BForgeHistoryChannelConfig)channel.getChannelConfig();
    identity.service.claim(rpk.getSystemId(), "N4", rpk.getSystemPublicKey());
    identity.service.provision(rpk.getSystemId());
    rpk.reauthenticate();
    CloudIdentity.await(rpk::isAuthenticated, "authentication");
  }

  /**
   * A point of the station with a history extension whose numeric history holds the records, one a
   * minute from the start time (values 0, 1, ...); the point carries the cloud id tag when one is
   * given.
   */
  public BHistoryId addHistory(String name, String cloudId, int records, long start)
  {
    BComponent point = new BComponent();
    if (cloudId != null) point.tags().set(CloudLinkConstants.CLOUD_ID, BString.make(cloudId));
    station.add(name, point);
    BHistoryExt ext = new BHistoryExt();
    BHistoryId id = BHistoryId.make("station", name);
    point.add("history", ext);
    ext.getHistoryConfig().setId(id);
    try (HistoryDatabaseConnection conn = historyService.getDatabase().getDbConnection(null))
    {
      BIHistory history = conn.createHistory(new BHistoryConfig(id, BTypeSpec.make(BNumericTrendRecord.TYPE), BOrdList.make(ext.getAbsoluteOrd())));
      appendRecords(conn, history, records, start);
    }
    return id;
  }

  /**
   * Connects the AMQP transport to the broker as the device (a password authenticator names the
   * broker) and has the hub serve the device there; to be called under a security manager that
   * grants the connection information.
   */
  public void connectAmqp(AmqpBroker broker, String deviceId) throws Exception
  {
    identity.ccs.getAuthenticators().add("password", CloudTests.password(broker.url(), deviceId));
    amqp.setAuthenticatorId("Password");
    hub.serveDevice("127.0.0.1", broker.port, deviceId);
    amqp.reconnect().getFuture().get(20, TimeUnit.SECONDS);
  }

  /** Appends records to the history, one a minute from the start time. */
  public void appendRecords(BHistoryId id, int records, long start)
  {
    try (HistoryDatabaseConnection conn = historyService.getDatabase().getDbConnection(null))
    {
      appendRecords(conn, conn.getHistory(id), records, start);
    }
  }

  private static void appendRecords(HistoryDatabaseConnection conn, BIHistory history, int records, long start)
  {
    for (int i = 0; i < records; i++)
    {
      conn.append(history, new BNumericTrendRecord(BAbsTime.make(start + i * 60_000L), i, BStatus.ok));
    }
  }

  @Override
  public void close()
  {
    identity.close();
    StartTree.stop(historyService);
    StartTree.unmount(station);
    azurite.close();
    hub.close();
    trust.delete();
  }

  public final CloudIdentity identity;
  public final IotHub hub;
  public final Azurite azurite;
  public final BStation station;
  public final BHistoryService historyService;
  public final BRpkAuthenticator rpk;
  public final BFederatedIdentityAuthenticator fdi;
  public final BAmqpTransport amqp = new BAmqpTransport();
  public final BHistoriesChannel channel;
  public final BForgeHistoryChannelConfig config;
  private final File trust;
}
