/*
 * Tests the cloud connection service. In a booted station without its licence, the service sits in
 * fatal fault, yet it still resolves factories, runs ready callbacks, finds children by name and
 * cascades platform type, fault and disabled status to them. Other tests cover the parent and
 * child rules of its three folders and the proxy-point tag rule condition. They also check that
 * ECDSA key pairs come from the BCFIPS provider and exercise the CloudLinkUtils helpers.
 * CloudTests and TestPlatform supply the fixtures.
 */
package com.tridium.cloudLink;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.auth.BClientAuthenticatorsFolder;
import com.tridium.cloudLink.auth.BPasswordAuthenticator;
import com.tridium.cloudLink.auth.EcdsaKeyPairGeneratorSupplier;
import com.tridium.cloudLink.channel.BClientChannelsFolder;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.cloudLink.tag.condition.BIsPointProxyTypeCondition;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.cloudLink.transport.BMqtt3Transport;
import com.tridium.cloudLink.transport.BTransportsFolder;
import com.tridium.sys.station.Station;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.control.BControlPoint;
import javax.baja.control.BStringPoint;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.IllegalParentException;
import javax.baja.tagdictionary.BTagRule;

import org.junit.jupiter.api.Test;

class CloudConnectionServiceTest
{
  /** The station start: the refused licence puts the service in fatal fault; the service still
   *  finds its factories, calls its ready callbacks and cascades platform and status. */
  @Test
  void startsInStationBehindTheLicence()
  {
    // Booting with the service type starts the service in the station; the cloudLink feature is
    // not licensed, so its start ends in fatal fault.
    BStation station = Station.boot("cloudLink:CloudConnectionService");
    try
    {
      BCloudConnectionService ccs = (BCloudConnectionService)station.getServices().get("CloudConnectionService");
      assertTrue(ccs.isFatalFault());
      assertTrue(ccs.getStatus().isFault());
      assertEquals("Feature not licensed: tridium:cloudLink", ccs.getFaultCause());
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // The station's "list" command, written into buf, shows the same fault cause.
      Station.command(station, "list", new PrintStream(buf, true));
      assertTrue(buf.toString().contains("faultCause = Feature not licensed: tridium:cloudLink"), buf.toString());

      AtomicInteger ready = new AtomicInteger();
      // The callback is counted once right at registration, even with the service in fault.
      ccs.registerForConnectionServiceReady(ready::incrementAndGet);
      assertEquals(1, ready.get());

      // An unknown platform falls back to the single null channel config factory.
      assertSame(BNullChannelConfigFactory.INSTANCE, ccs.getChannelConfigFactory("nowhere").get());
      assertEquals(TestPlatform.PLATFORM, ccs.getChannelConfigFactory(TestPlatform.PLATFORM).get().getPlatformType());
      // The message handler key joins platform and transport with ':'; asking for AMQP gives an
      // empty Optional.
      assertEquals("Test:MQTT3", ccs.getMessageHandlerFactory("Test", "MQTT3").get().getKey());
      assertFalse(ccs.getMessageHandlerFactory("Test", "AMQP").isPresent());

      BPasswordAuthenticator auth = CloudTests.password("tcp://localhost:1", "station1");
      ccs.getAuthenticators().add("password", auth);
      BMqtt3Transport mqtt = new BMqtt3Transport();
      ccs.getTransports().add("mqtt", mqtt);
      BHttpTransport http = new BHttpTransport();
      ccs.getTransports().add("http", http);
      BMessagingChannel channel = new BMessagingChannel();
      ccs.getChannels().add("messaging", channel);
      // A channel has no config until the service has a platform type.
      assertNull(channel.getChannelConfig(), "no platform yet");

      // Setting the platform type cascades to the channel, which then holds the test platform's
      // config type.
      ccs.setPlatformType(TestPlatform.PLATFORM);
      assertInstanceOf(TestPlatform.BTestMessageChannelConfig.class, channel.getChannelConfig());
      assertEquals(TestPlatform.PLATFORM, channel.getPlatformType());

      // Nothing reaches the cloud behind the refused licence.
      assertTrue(http.getStatus().isFault() && channel.getStatus().isFault(), "in fault from their start");
      assertFalse(http.canSend());
      // Sending on the faulted channel is refused with IllegalStateException before anything is
      // sent.
      Exception refused = assertThrows(IllegalStateException.class, () -> channel.sendAsync("HTTP", null));
      assertTrue(refused.getMessage().contains("Channel is not operational"), refused.getMessage());

      // After updateStatus, every child of every folder is asserted to be in fault; each is read
      // as a BAbstractService.
      ccs.updateStatus();
      for (BComponent c : new BComponent[] { auth, mqtt, http, channel })
      {
        assertTrue(((javax.baja.sys.BAbstractService)c).getStatus().isFault(), c.toString());
      }
      // Disabling the service cascades disabled status to the channel and the transport.
      ccs.setEnabled(false);
      assertTrue(channel.getStatus().isDisabled());
      assertTrue(http.getStatus().isDisabled());

      assertSame(auth, ccs.getAuthenticator("Password"));
      // Transports are looked up by platform and transport name; no AMQP transport was added, so
      // that lookup gives null.
      assertSame(http, ccs.getTransport(TestPlatform.PLATFORM, "HTTP"));
      assertSame(mqtt, ccs.getTransport(TestPlatform.PLATFORM, "MQTT3"));
      assertNull(ccs.getTransport(TestPlatform.PLATFORM, "AMQP"));
      assertSame(channel, ccs.getChannel("Messaging"));
      // A null name finds nothing, for channels and authenticators alike.
      assertNull(ccs.getChannel(null));
      assertNull(ccs.getAuthenticator(null));
    }
    finally
    {
      // Stopping in finally keeps a failed assertion from leaving the station running into later
      // tests.
      station.stopStation();
    }
  }

  /** One folder of each kind per service, each holding only its own kind. */
  @Test
  void foldersKeepTheirRules()
  {
    // CloudTests.service() gives an unstarted service with the test platform set.
    BCloudConnectionService ccs = CloudTests.service();
    // A service takes only one folder of each kind, and a folder outside a service is refused with
    // IllegalParentException.
    assertThrows(IllegalChildException.class, () -> ccs.add("second", new BClientChannelsFolder()));
    assertThrows(IllegalChildException.class, () -> ccs.add("second", new BTransportsFolder()));
    assertThrows(IllegalChildException.class, () -> ccs.add("second", new BClientAuthenticatorsFolder()));
    assertThrows(IllegalParentException.class, () -> new BComponent().add("folder", new BTransportsFolder()));

    // Each folder refuses children of the other two kinds; only a RuntimeException is asserted,
    // not its exact type.
    assertThrows(RuntimeException.class, () -> ccs.getChannels().add("auth", CloudTests.password("", "")));
    assertThrows(RuntimeException.class, () -> ccs.getAuthenticators().add("http", new BHttpTransport()));
    assertThrows(RuntimeException.class, () -> ccs.getTransports().add("channel", new BMessagingChannel()));
    assertThrows(IllegalParentException.class, () -> new BComponent().add("http", new BHttpTransport()));
  }

  /** The proxy point rule the service adds for EBI points tests the proxy extension type. */
  @Test
  void proxyPointRuleTestsProxyExtType()
  {
    BTagRule rule = CloudLinkTagUtil.makeProxyPointTagRule("cloudLink:TestProxyExt");
    // The rule's first BIsPointProxyTypeCondition child carries the proxy extension type given to
    // makeProxyPointTagRule.
    BIsPointProxyTypeCondition condition = rule.getChildren(BIsPointProxyTypeCondition.class)[0];
    BControlPoint point = new BStringPoint();
    point.add("proxyExt", new TestPlatform.BTestProxyExt());
    assertTrue(condition.test(point));
    // A bare Entity that is not a point fails the condition.
    assertFalse(condition.test(new javax.baja.tag.Entity() {}), "not a point");
    assertTrue(condition.testIdealMatch(BControlPoint.TYPE));
    // A condition with no type set fails even on the point that matches the rule's condition.
    assertFalse(new BIsPointProxyTypeCondition().test(point), "no type set");
  }

  @Test
  void ecdsaKeyPairsAreP256OnThePlatformProvider()
  {
    EcdsaKeyPairGeneratorSupplier supplier = new EcdsaKeyPairGeneratorSupplier();
    assertEquals("BCFIPS", supplier.get().getProvider().getName());
    KeyPair pair = supplier.get().generateKeyPair();
    // A group order of 256 bits is what the test name's P-256 curve has.
    assertEquals(256, ((ECPublicKey)pair.getPublic()).getParams().getOrder().bitLength());
  }

  @Test
  void utilsCalledByOtherClasses()
  {
    assertTrue(CloudLinkUtils.isModuleLoaded("cloudLink"));
    assertFalse(CloudLinkUtils.isModuleLoaded("ebiConnector"));
    // Key order and the number 1 versus the string "1" do not matter, but array order does, and an
    // empty object differs from an empty array.
    assertTrue(CloudLinkUtils.jsonEquivalent("{\"a\":1,\"b\":{\"c\":[1,\"x\"]}}", "{\"b\":{\"c\":[\"1\",\"x\"]},\"a\":\"1\"}"));
    assertFalse(CloudLinkUtils.jsonEquivalent("{\"a\":[1,2]}", "{\"a\":[2,1]}"));
    assertFalse(CloudLinkUtils.jsonEquivalent("{\"a\":{}}", "{\"a\":[]}"));
    // A null token is not refused; it comes out as "Bearer null".
    assertEquals("Bearer null", CloudLinkUtils.makeBearerTokenAuthHeaderMap(null).get("Authorization"));
    assertEquals("SharedAccessSignature x", CloudLinkUtils.makeSasTokenAuthHeaderMap("SharedAccessSignature x").get("Authorization"));
    BStation station = Station.boot("cloudLink:CloudConnectionService");
    try
    {
      // The first ord found points at the service under the station's Services slot.
      assertEquals("station:|slot:/Services/CloudConnectionService",
        CloudLinkUtils.findCloudConnectionServiceOrds().get(0).toString());
    }
    finally
    {
      station.stopStation();
    }
  }
}
