/*
 * Runs an MQTT 3 or MQTT 5 transport inside a started connection service against the shared
 * broker. A separate MQTT 5 client acts as the peer and subscribes to every topic. The broker
 * starts once before all cases and is closed after them. Each case adds subscriptions and
 * reconnects, then checks connect callbacks, routing of inbound messages by topic and by response
 * key, outbound sends through the messaging channel, the heartbeat on version 3, the testSend
 * action, and disconnect. Messages pass through blocking queues so the test can wait on them with
 * timeouts.
 */
package com.tridium.cloudLink.transport;

import static org.junit.jupiter.api.Assertions.*;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.channel.BHeartbeatChannel;
import com.tridium.cloudLink.channel.BMessagingChannel;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MqttTransportTest
{
  static MqttBroker broker;

  @BeforeAll
  static void startBroker()
    throws Exception
  {
    broker = new MqttBroker();
  }

  @AfterAll
  static void stopBroker()
  {
    broker.close();
  }

  /** Connect, reconnect, send, subscribe, inbound routing, testSend and disconnect against the broker. */
  @ParameterizedTest
  @ValueSource(ints = { 3, 5 })
  void connectsSendsAndRoutesInbound(int version)
    throws Exception
  {
    BCloudConnectionService ccs = CloudTests.service();
    ccs.getAuthenticators().add("password", CloudTests.password("tcp://127.0.0.1:" + broker.port, "station-mqtt" + version));
    BAbstractMqttTransport transport = version == 3 ? new BMqtt3Transport() : new BMqtt5Transport();
    transport.setAuthenticatorId("Password");
    ccs.getTransports().add("mqtt", transport);
    BMessagingChannel messaging = new BMessagingChannel();
    ccs.getChannels().add("messaging", messaging);
    BHeartbeatChannel heartbeat = new BHeartbeatChannel();
    ccs.getChannels().add("heartbeat", heartbeat);

    BlockingQueue<Mqtt5Publish> atPeer = new LinkedBlockingQueue<>();
    Mqtt5AsyncClient peer = Mqtt5Client.builder().identifier("peer" + version).serverHost("127.0.0.1").serverPort(broker.port).buildAsync();
    peer.connect().get(10, TimeUnit.SECONDS);
    // The peer subscribes to '#' before the service starts, so it receives every message the
    // transport publishes.
    peer.subscribeWith().topicFilter("#").qos(MqttQos.AT_LEAST_ONCE).callback(atPeer::add).send().get(10, TimeUnit.SECONDS);
    CloudTests.withSecurityManager(true, () ->
    {
      CloudTests.start(ccs);
      try
      {
        // These two filters cover the inbound command topic and the reply topics published to
        // below.
        for (String topic : new String[] { "commands/#", "replies/#" })
        {
          if (transport instanceof BMqtt3Transport t3) t3.addSubscription(topic, 1);
          else ((BMqtt5Transport)transport).addSubscription(topic, 1);
        }
        transport.reconnect().getFuture().get(10, TimeUnit.SECONDS);
        assertTrue(transport.isConnected());
        assertEquals("Connected", transport.getStatusMessage());
        // The callback is added only after the first connect, so the count covers just the second
        // reconnect. The sleep gives a late or repeated callback time to arrive before the count
        // is checked.
        AtomicInteger connects = new AtomicInteger();
        transport.addConnectionCallback(new IConnectionCallback()
        {
          public void onConnect() { connects.incrementAndGet(); }
          public void onDisconnect() {}
        });
        transport.reconnect().getFuture().get(10, TimeUnit.SECONDS);
        assertTrue(transport.isConnected(), "connected again");
        Thread.sleep(500);
        assertEquals(1, connects.get(), "one connect callback per connect");

        BlockingQueue<IMessage> commands = new LinkedBlockingQueue<>();
        BlockingQueue<IMessage> responses = new LinkedBlockingQueue<>();
        transport.addMessageCallback("commands/a", commands::add);
        transport.setMessageResponseCallback("42", responses::add);
        IMessage command = null;
        // Early publishes can reach the broker before the transport's subscription is active, so
        // the peer publishes again up to 20 times with a 500 ms wait each, about 10 seconds in
        // all.
        for (int i = 0; i < 20 && command == null; i++)
        {
          publish(peer, "commands/a", "hello");
          command = commands.poll(500, TimeUnit.MILLISECONDS);
        }
        assertNotNull(command, "inbound message routed by its key");
        assertEquals("hello", new String(command.getPayload(), StandardCharsets.UTF_8));
        // Both replies go to key 42, but only the first may reach the response callback; the null
        // poll below shows the callback is dropped after one message.
        publish(peer, "replies/42", "answer");
        publish(peer, "replies/42", "again");
        assertEquals("answer", new String(responses.poll(5, TimeUnit.SECONDS).getPayload(), StandardCharsets.UTF_8));
        assertNull(responses.poll(500, TimeUnit.MILLISECONDS), "a response callback runs once");

        // Version 3 wraps a built MQTT 3 publish. Version 5 also carries a user property, and the
        // peer reads it back below.
        IMessage out = version == 3
          ? new Mqtt3Message(Mqtt3Publish.builder().topic("out/x").payload("payload".getBytes(StandardCharsets.UTF_8)).build())
          : new Mqtt5Message("out/x", "payload".getBytes(StandardCharsets.UTF_8), Map.of("kind", "test"));
        assertNotNull(messaging.sendAsync("MQTT" + version, out).get(10, TimeUnit.SECONDS));
        Mqtt5Publish sent = next(atPeer, "out/x");
        assertEquals("payload", new String(sent.getPayloadAsBytes(), StandardCharsets.UTF_8));
        if (version == 5)
        {
          assertEquals("test", sent.getUserProperties().asList().get(0).getValue().toString());
        }
        else
        {
          assertTrue(heartbeat.heartbeat().get(10, TimeUnit.SECONDS), "heartbeat through its multi-transport config");
          assertEquals("beat", new String(next(atPeer, "heartbeat").getPayloadAsBytes(), StandardCharsets.UTF_8));
        }

        // testSend is invoked as an action with no argument. Its message must arrive on telemetry
        // and mention numericWritable1.
        transport.invoke(version == 3 ? BMqtt3Transport.testSend : BMqtt5Transport.testSend, null, null);
        assertTrue(new String(next(atPeer, "telemetry").getPayloadAsBytes(), StandardCharsets.UTF_8).contains("numericWritable1"));

        transport.disconnect();
        assertFalse(transport.isConnected());
        assertEquals("Disconnected", transport.getStatusMessage());
        return null;
      }
      finally
      {
        // Stopping the service and disconnecting the peer also run when an assertion fails, so the
        // next version's run does not meet this run's connections.
        CloudTests.stop(ccs);
        peer.disconnect();
      }
    });
  }

  private static void publish(Mqtt5AsyncClient peer, String topic, String payload)
    throws Exception
  {
    peer.publishWith().topic(topic).qos(MqttQos.AT_LEAST_ONCE).payload(payload.getBytes(StandardCharsets.UTF_8)).send().get(5, TimeUnit.SECONDS);
  }

  /**
   * Polls the queue for up to 10 seconds and discards publishes on other topics. It fails with
   * AssertionError if nothing arrives on the given topic. Discarded messages are not seen by later
   * calls.
   */
  private static Mqtt5Publish next(BlockingQueue<Mqtt5Publish> queue, String topic)
    throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end)
    {
      Mqtt5Publish p = queue.poll(500, TimeUnit.MILLISECONDS);
      if (p != null && p.getTopic().toString().equals(topic)) return p;
    }
    throw new AssertionError("nothing on " + topic);
  }
}
