package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.forge.ForgeConstants;
import com.tridium.cloudLink.transport.BHttpTransport;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.baja.sys.Sys;

import peers.cloud.IdentityService;

/**
 * Test helper: the identity service stand-in on loopback, trusted by the station, and a connection
 * service tree (run without the licensed service start) with an HTTPS transport and a messaging
 * channel holding the cloud platform's messaging config from the platform's config factory, on the
 * cloud platform.
 */
public final class CloudIdentity implements AutoCloseable
{
  public CloudIdentity() throws Exception
  {
    service = new IdentityService(new InetSocketAddress("127.0.0.1", 0));
    trust = new File(Sys.getStationHome(), "security/userTrustStore/identity-" + service.getAddress().replace(':', '-') + ".pem");
    trust.getParentFile().mkdirs();
    Files.writeString(trust.toPath(), "-----BEGIN CERTIFICATE-----\n"
      + Base64.getMimeEncoder().encodeToString(service.getCaCert().getEncoded()) + "\n-----END CERTIFICATE-----\n");
    ccs = CloudTests.service();
    ccs.setPlatformType(ForgeConstants.CLOUD_LINK_FORGE_PLATFORM);
    ccs.getTransports().add("http", new BHttpTransport());
    channel = new BMessagingChannel();
    channel.add("channelConfig", ccs.getChannelConfigFactory(ForgeConstants.CLOUD_LINK_FORGE_PLATFORM).orElseThrow()
      .makeChannelConfig(CloudLinkConstants.CLOUD_LINK_CHANNEL_MESSAGING).orElseThrow());
    ccs.getChannels().add("messaging", channel);
  }

  /** An enabled RPK authenticator of system type N4 using the service, with the system id if given. */
  public BRpkAuthenticator rpk(String systemId)
  {
    BRpkAuthenticator rpk = new BRpkAuthenticator();
    rpk.setSystemType("N4");
    rpk.setAuthenticationUrl("https://" + service.getAddress());
    rpk.setConnectionInfoUrl("https://" + service.getAddress());
    rpk.setEnabled(true);
    if (systemId != null) rpk.setSystemId(systemId);
    ccs.getAuthenticators().add("rpk?", rpk);
    return rpk;
  }

  public void start() { CloudTests.start(ccs); }

  @Override
  public void close()
  {
    CloudTests.stop(ccs);
    service.close();
    trust.delete();
  }

  public static void await(BooleanSupplier condition, String what) throws InterruptedException
  {
    for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); Thread.sleep(50))
    {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
    }
  }

  public final IdentityService service;
  public final BCloudConnectionService ccs;
  public final BMessagingChannel channel;
  private final File trust;
}
