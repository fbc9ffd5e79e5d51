/*
 * Runs the AMQP transport against an embedded broker, with a separate AMQP client playing the
 * cloud side. That client reads the device's events address and writes to its devicebound address.
 * The first test uses a password authenticator and checks outbound headers, inbound routing by
 * Command and by correlation id, and recovery after a broker restart on the same port. The second
 * gets RPK credentials through a cloud identity and checks that the addresses use the system guid.
 * The send helper sends one message and waits for its response, and waitFor polls a condition
 * until it holds or a deadline passes.
 */
package com.tridium.cloudLink.transport;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.forge.ForgeConstants;
import com.tridium.cloudLink.forge.auth.BRpkAuthenticator;
import com.tridium.cloudLink.forge.auth.CloudIdentity;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.baja.sys.BRelTime;

import org.apache.qpid.protonj2.client.Client;
import org.apache.qpid.protonj2.client.Connection;
import org.apache.qpid.protonj2.client.Delivery;
import org.apache.qpid.protonj2.client.Message;
import org.apache.qpid.protonj2.client.Receiver;
import org.junit.jupiter.api.Test;

class AmqpTransportTest
{
  /** Connect, send with headers, inbound routing by key and correlation id, reconnect after the broker restarts. */
  @Test
  void connectsSendsRoutesInboundAndReconnects()
    throws Exception
  {
    try (AmqpBroker broker = new AmqpBroker(); Client peer = Client.create())
    {
      BCloudConnectionService ccs = CloudTests.service();
      ccs.setPlatformType(ForgeConstants.CLOUD_LINK_FORGE_PLATFORM);
      // The device id "station-amqp" given to the password authenticator is the name in the events
      // and devicebound addresses used below.
      ccs.getAuthenticators().add("password", CloudTests.password(broker.url(), "station-amqp"));
      BAmqpTransport transport = new BAmqpTransport();
      transport.setAuthenticatorId("Password");
      // A one-second retry interval lets the transport reconnect after the broker restart well
      // within waitFor's 30-second deadline.
      transport.setConnectRetryInterval(BRelTime.makeSeconds(1));
      ccs.getTransports().add("amqp", transport);
      CloudTests.withSecurityManager(true, () ->
      {
        CloudTests.start(ccs);
        try
        {
          // Reconnect returns a job; waiting on its future, bounded at 20 seconds, ensures the
          // link is up before anything is sent.
          transport.reconnect().getFuture().get(20, TimeUnit.SECONDS);
          assertTrue(transport.isConnected());
          assertEquals("Connected", transport.getStatusMessage());

          Connection atPeer = peer.connect("127.0.0.1", broker.port);
          Receiver events = atPeer.openReceiver("/devices/station-amqp/messages/events");
          send(transport, "first");
          Delivery delivery = events.receive(10, TimeUnit.SECONDS);
          assertNotNull(delivery, "the message reached the broker");
          Message<byte[]> sent = delivery.message();
          assertEquals("first", new String(sent.body(), StandardCharsets.UTF_8));
          // The headers map given to AmqpMessage arrives at the broker as application properties.
          assertEquals("HeartbeatRequest", sent.property("Command"));
          assertEquals("1", sent.property("Version"));

          BlockingQueue<IMessage> commands = new LinkedBlockingQueue<>();
          BlockingQueue<IMessage> responses = new LinkedBlockingQueue<>();
          // Inbound messages whose Command property is SetPoint go to this callback.
          transport.addMessageCallback("SetPoint", commands::add);
          transport.setMessageResponseCallback("42", responses::add);
          String deviceBound = "/devices/station-amqp/messages/devicebound";
          atPeer.send(Message.create("hello").to(deviceBound).property("Command", "SetPoint"));
          IMessage command = commands.poll(10, TimeUnit.SECONDS);
          assertNotNull(command, "inbound message routed by its key");
          assertEquals("hello", new String(command.getPayload(), StandardCharsets.UTF_8));
          atPeer.send(Message.create("answer").to(deviceBound).correlationId("42"));
          // The first reply carries the AMQP correlation-id; the second carries only a property
          // named CorrelationId.
          atPeer.send(Message.create("again").to(deviceBound).property("CorrelationId", "42"));
          assertEquals("answer", new String(responses.poll(10, TimeUnit.SECONDS).getPayload(), StandardCharsets.UTF_8));
          // Only one of the two replies reaches the response callback.
          assertNull(responses.poll(1, TimeUnit.SECONDS), "a response callback runs once");
          // The peer is closed before the broker stops; it has to reconnect after the restart
          // anyway.
          atPeer.close();

          broker.stop();
          waitFor(() -> !transport.isConnected(), "connection lost");
          assertNotEquals("Connected", transport.getStatusMessage());
          CompletableFuture<IMessageResponse> refused = new CompletableFuture<>();
          // While disconnected, send throws an IOException itself instead of only failing the
          // future.
          assertThrows(java.io.IOException.class, () -> transport.send(new MessageWrapper<>(new AmqpMessage(new byte[0], Map.of()), refused)));
          broker.start();
          // No reconnect call is made here; the transport recovers on its own at its retry
          // interval.
          waitFor(transport::isConnected, "reconnected");
          atPeer = peer.connect("127.0.0.1", broker.port);
          // The receiver is opened again because the restart dropped the old link, and the broker
          // does not persist messages.
          events = atPeer.openReceiver("/devices/station-amqp/messages/events");
          send(transport, "second");
          assertEquals("second", new String(events.receive(10, TimeUnit.SECONDS).<byte[]>message().body(), StandardCharsets.UTF_8));

          transport.disconnect();
          assertFalse(transport.isConnected());
          assertEquals("Disconnected", transport.getStatusMessage());
          // The block passed to withSecurityManager has to return a value, so it returns null.
          return null;
        }
        finally
        {
          // The service is stopped even if an assertion above fails.
          CloudTests.stop(ccs);
        }
      });
    }
  }

  /** With the RPK authenticator, whose connection has no client id, the device is the connection's id. */
  @Test
  void theRpkDeviceIsItsConnectionId()
    throws Exception
  {
    try (AmqpBroker broker = new AmqpBroker(); CloudIdentity cloud = new CloudIdentity(); Client peer = Client.create())
    {
      // The broker URL is set as the identity service's hub host, so the RPK transport connects to
      // it.
      cloud.service.setIotHubHost(broker.url());
      BRpkAuthenticator rpk = cloud.rpk(null);
      BAmqpTransport transport = new BAmqpTransport();
      transport.setAuthenticatorId(ForgeConstants.AUTH_PLATFORM_TYPE_RPK);
      cloud.ccs.getTransports().add("amqp", transport);
      cloud.start();
      // Claim, provision and reauthenticate run in this order, and the transport is not used until
      // the authenticator reports it is authenticated.
      cloud.service.claim(rpk.getSystemId(), "N4", rpk.getSystemPublicKey());
      cloud.service.provision(rpk.getSystemId());
      rpk.reauthenticate();
      CloudIdentity.await(rpk::isAuthenticated, "authentication");
      CloudTests.withSecurityManager(true, () ->
      {
        transport.reconnect().getFuture().get(20, TimeUnit.SECONDS);
        // The events address is named by the system guid, not the system id, because that is the
        // connection's id.
        Receiver events = peer.connect("127.0.0.1", broker.port).openReceiver("/devices/" + rpk.getSystemGuid() + "/messages/events");
        send(transport, "from the device");
        assertEquals("from the device", new String(events.receive(10, TimeUnit.SECONDS).<byte[]>message().body(), StandardCharsets.UTF_8));
        return null;
      });
    }
  }

  private static void send(BAmqpTransport transport, String body)
    throws Exception
  {
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    transport.send(new MessageWrapper<>(new AmqpMessage(body.getBytes(StandardCharsets.UTF_8), Map.of("Command", "HeartbeatRequest", "Version", "1")), future));
    // The response payload is checked to equal the body that was sent, bounded at 10 seconds.
    assertEquals(body, new String(future.get(10, TimeUnit.SECONDS).getPayload(), StandardCharsets.UTF_8));
  }

  private static void waitFor(BooleanSupplier condition, String what)
    throws InterruptedException
  {
    // The deadline is 30 seconds, polled every 100 ms.
    long end = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) fail("timed out waiting: " + what);
      Thread.sleep(100);
    }
  }
}
