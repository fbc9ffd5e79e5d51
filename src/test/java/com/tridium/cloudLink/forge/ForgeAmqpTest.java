/*
 * Exercises the Forge platform's AMQP channels against an in-process AmqpBroker. All tests share
 * one broker and one protonj2 client receiver on the device's events address, opened before the
 * first test and closed after the last. next() pulls each expected message in order, so a message
 * a test leaves unread would be seen by the next test. Sending tests build a service with
 * ForgeTests.service, start it, wait for the AMQP transport to connect, send, and then check
 * message properties and JSON bodies. The config tests check the factory mapping and the
 * validation messages without connecting.
 */
package com.tridium.cloudLink.forge;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.BAbstractChannelConfigFactory;
import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.BPasswordAuthenticator;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BHeartbeatChannel;
import com.tridium.cloudLink.command.CommandEvent;
import com.tridium.cloudLink.forge.channel.BForgeAmqpAlarmChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpCommandChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpEventChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpHeartbeatChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpPointChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeBackupChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeMessageChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeMonoTransportChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.history.HistoryItemWrapper;
import com.tridium.cloudLink.msg.HistoryItem;
import com.tridium.cloudLink.msg.ISendHistoriesHandler;
import com.tridium.cloudLink.msg.ISendPointValuesHandler;
import com.tridium.cloudLink.points.CovRecord;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.cloudLink.msg.ISendBatchAlarmHandler;
import com.tridium.cloudLink.msg.ISendEventHandler;
import com.tridium.cloudLink.transport.AmqpBroker;
import com.tridium.cloudLink.transport.BAmqpTransport;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.control.BStringPoint;
import javax.baja.history.BHistoryId;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.alarm.BSourceState;
import javax.baja.event.BEvent;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

import org.apache.qpid.protonj2.client.Client;
import org.apache.qpid.protonj2.client.Delivery;
import org.apache.qpid.protonj2.client.Message;
import org.apache.qpid.protonj2.client.Receiver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ForgeAmqpTest
{
  /**
   * Shared by every test; each connection service is pointed at it through broker.url().
   */
  static AmqpBroker broker;
  static Client peer;
  /**
   * The single receiver that next() reads from.
   */
  static Receiver events;

  @BeforeAll
  static void startBroker()
    throws Exception
  {
    broker = new AmqpBroker();
    peer = Client.create();
    // The address contains ForgeTests.DEVICE, so this receiver reads only that device's event
    // messages.
    events = peer.connect("127.0.0.1", broker.port).openReceiver("/devices/" + ForgeTests.DEVICE + "/messages/events");
  }

  @AfterAll
  static void stopBroker()
    throws Exception
  {
    peer.close();
    broker.close();
  }

  @NiagaraType
  public static class BTestEvent extends BEvent
  {
    /**
     * The default reason "door open" shows up as reason inside the serialized event's Data.
     */
    public static final Property reason = newProperty(0, "door open", null);

    public Type getType() { return Sys.loadType(BTestEvent.class); }
  }

  /** Scheduled and action heartbeats reach the broker; status and fault cause follow the transport. */
  @Test
  void heartbeatChannelSendsHeartbeats()
    throws Exception
  {
    BCloudConnectionService ccs = ForgeTests.service(broker.url());
    BHeartbeatChannel heartbeat = new BHeartbeatChannel();
    ccs.getChannels().add("heartbeat", heartbeat);
    BAmqpTransport transport = (BAmqpTransport)ccs.getTransports().getTransport("Forge", "AMQP");
    CloudTests.start(ccs);
    try
    {
      assertTrue(heartbeat.getChannelConfig() instanceof BForgeAmqpHeartbeatChannelConfig, "the platform's config");
      // Waits up to 20 seconds for the AMQP connection, so the run below has a connected transport
      // to send on.
      transport.reconnect().getFuture().get(20, TimeUnit.SECONDS);
      // One scheduled tick, which sends one heartbeat.
      heartbeat.run();
      assertFalse(heartbeat.getStatus().isDown());
      assertEquals("", heartbeat.getFaultCause());
      Message<byte[]> beat = next();
      assertEquals("HeartbeatRequest", beat.property("Command"));
      assertEquals("1", beat.property("Version"));
      assertEquals(ForgeTests.SYSTEM_GUID, beat.property("SystemGuid"));
      assertNotNull(beat.property("EventId"));
      // The body must be JSON with a SystemTime field; its value is not checked.
      assertTrue(new JSONObject(body(beat)).has("SystemTime"));

      heartbeat.invoke(BHeartbeatChannel.sendHeartbeat, null, null);
      assertEquals("HeartbeatRequest", next().property("Command"), "the action's one-time heartbeat");

      // Once the transport is disconnected, the next tick cannot send, so the status goes down
      // with this fixed fault text.
      transport.disconnect();
      heartbeat.run();
      assertTrue(heartbeat.getStatus().isDown());
      assertEquals("Heartbeat message failed.", heartbeat.getFaultCause());
    }
    finally
    {
      CloudTests.stop(ccs);
    }
  }

  /** The alarm, event, history and point handlers come from the factory, build their messages and reach the broker. */
  @Test
  void handlersSendTheirMessages()
    throws Exception
  {
    BCloudConnectionService ccs = ForgeTests.service(broker.url());
    ForgeTests.BTestChannel alarms = new ForgeTests.BTestChannel("Alarm");
    ccs.getChannels().add("alarms", alarms);
    ForgeTests.BTestChannel eventChannel = new ForgeTests.BTestChannel("Event");
    ccs.getChannels().add("events", eventChannel);
    ForgeTests.BTestChannel histories = new ForgeTests.BTestChannel("History");
    ccs.getChannels().add("histories", histories);
    ForgeTests.BTestChannel points = new ForgeTests.BTestChannel("Point");
    ccs.getChannels().add("points", points);
    BStringPoint point = new BStringPoint();
    point.getOut().setValue("72.5");
    CloudLinkTagUtil.setCloudId(point, "cloud-point");
    BStringPoint unnamed = new BStringPoint();
    new BFolder().add("unnamed", unnamed);
    // A one-element array lets the anonymous subscriber store the event it receives.
    BComponentEvent[] fired = new BComponentEvent[1];
    new Subscriber() { public void event(BComponentEvent e) { fired[0] = e; } }.subscribe(eventChannel);
    // Fired before the service starts; the subscriber captures the component event so it can be
    // added to the event handler later.
    eventChannel.fire(ForgeTests.BTestChannel.happened, BString.make("up"), null);
    CloudTests.start(ccs);
    try
    {
      ((BAmqpTransport)ccs.getTransports().getTransport("Forge", "AMQP")).reconnect().getFuture().get(20, TimeUnit.SECONDS);
      BAbstractCloudLinkHandlerFactory factory = ccs.getMessageHandlerFactory("Forge", "AMQP").orElseThrow();

      BChannelConfig alarmConfig = alarms.getChannelConfig();
      ISendBatchAlarmHandler alarmHandler = factory.getMessageHandler(ISendBatchAlarmHandler.class, alarmConfig);
      // An empty alarm handler builds no message and returns null.
      assertNull(alarmHandler.toMessage(false), "no message without an alarm");
      BAlarmRecord record = new BAlarmRecord();
      record.setSourceState(BSourceState.offnormal);
      record.setAlarmData(BFacets.make("msgText", "too hot"));
      // add returns a positive number for an accepted record.
      assertTrue(alarmHandler.add(record) > 0);
      assertTrue(alarmHandler.hasData(), "serializing an alarm marks the handler as having data");
      // ForgeTests.send is given the config, the operation id and the handler; the test waits up
      // to 10 seconds for it to complete with true.
      assertTrue(ForgeTests.send(alarmConfig, ISendBatchAlarmHandler.getOperationId(), alarmHandler).get(10, TimeUnit.SECONDS));
      Message<byte[]> alarmMessage = next();
      assertEquals("AlarmRecoveryAfterDisconnectMessage", alarmMessage.property("Command"));
      assertEquals("3", alarmMessage.property("Version"));
      assertEquals(ForgeTests.SYSTEM_GUID, alarmMessage.property("SystemGuid"));
      // The body holds an Alarms array; each element has SourceState and AlarmData, and the facets
      // appear as fields of AlarmData.
      JSONObject alarm = (JSONObject)((JSONArray)new JSONObject(body(alarmMessage)).get("Alarms")).get(0);
      assertEquals("offnormal", alarm.get("SourceState"));
      assertEquals("too hot", ((JSONObject)alarm.get("AlarmData")).get("msgText"));

      BChannelConfig eventConfig = eventChannel.getChannelConfig();
      ISendEventHandler eventHandler = factory.getMessageHandler(ISendEventHandler.class, eventConfig);
      assertNull(eventHandler.toMessage(true), "no message without an event");
      // Three kinds of event go into one batch in this order: a BEvent subclass, the captured
      // component event, and a command event. The Events array keeps the same order.
      eventHandler.add(new BTestEvent());
      eventHandler.add(fired[0]);
      eventHandler.add(new CommandEvent("cmd-7"));
      assertTrue(ForgeTests.send(eventConfig, ISendEventHandler.getOperationId(), eventHandler).get(10, TimeUnit.SECONDS));
      Message<byte[]> eventMessage = next();
      assertEquals("NewEventMessage", eventMessage.property("Command"));
      assertEquals("2", eventMessage.property("Version"));
      assertEquals("cmd-7", eventMessage.property("CorrelationId"), "a command event's correlation id goes in the headers");
      JSONObject body = new JSONObject(body(eventMessage));
      assertEquals(ForgeTests.SYSTEM_GUID, body.get("SystemGuid"));
      JSONArray sent = (JSONArray)body.get("Events");
      assertEquals(3, sent.length());
      JSONObject first = (JSONObject)sent.get(0);
      assertEquals("CloudLink", first.get("GeneratorType"));
      assertEquals(ForgeTests.SYSTEM_GUID, first.get("GeneratorId"));
      assertEquals("door open", ((JSONObject)first.get("Data")).get("reason"));
      // The component event becomes the fired slot's name as EventType and its argument, here
      // "up", as Data.
      assertEquals("happened", ((JSONObject)sent.get(1)).get("EventType"));
      assertEquals("up", ((JSONObject)sent.get(1)).get("Data"));
      assertEquals("cmd-7", ((JSONObject)sent.get(2)).get("CorrelationId"));

      BChannelConfig historyConfig = histories.getChannelConfig();
      ISendHistoriesHandler historyHandler = factory.getMessageHandler(ISendHistoriesHandler.class, historyConfig);
      // One numeric record of 21.5 for the device, under the history id station/temp, sent with
      // "cloud-history" as its item name.
      historyHandler.add(new HistoryItemWrapper(new HistoryItem(ForgeTests.DEVICE, BHistoryId.make("station", "temp"),
        new BNumericTrendRecord(BAbsTime.now(), 21.5, BStatus.ok)), "cloud-history"));
      assertTrue(historyHandler.hasData());
      // Passing false sends a batch that is not the last one; the result reports 1 record for the
      // single record added.
      assertEquals(1, ForgeTests.send(historyConfig, ISendHistoriesHandler.getOperationId(), historyHandler, false)
        .get(10, TimeUnit.SECONDS).getRecordCount(), "a batch that is not the last counts its records too");
      assertFalse(historyHandler.hasData(), "the next batch starts empty");
      Message<byte[]> historyMessage = next();
      assertEquals("HistoryUpdateMessage", historyMessage.property("Command"));
      assertEquals("2", historyMessage.property("Version"));
      // The numeric value 21.5 arrives as the string "21.5".
      JSONObject sample = (JSONObject)((JSONArray)new JSONObject(body(historyMessage)).get("HistorySamples")).get(0);
      assertEquals("cloud-history", sample.get("ItemName"));
      assertEquals("21.5", sample.get("Value"));

      BChannelConfig pointConfig = points.getChannelConfig();
      ISendPointValuesHandler pointHandler = factory.getMessageHandler(ISendPointValuesHandler.class, pointConfig);
      // Three point inputs in order: a point with a cloud id, a point without one that sits in a
      // folder, and a COV record that carries its own name and time.
      pointHandler.add(point);
      pointHandler.add(unnamed);
      pointHandler.add(new CovRecord("cov-point", point.getOut(), BAbsTime.make(1000)));
      assertTrue(pointHandler.hasData());
      assertTrue(ForgeTests.send(pointConfig, ISendPointValuesHandler.getOperationId(), pointHandler).get(10, TimeUnit.SECONDS));
      Message<byte[]> pointMessage = next();
      assertEquals("HistoryUpdateMessage", pointMessage.property("Command"));
      // Point values use the same HistoryUpdateMessage command as histories, but with version 1
      // instead of 2.
      assertEquals("1", pointMessage.property("Version"));
      JSONArray values = (JSONArray)new JSONObject(body(pointMessage)).get("HistorySamples");
      assertEquals(3, values.length());
      assertEquals("cloud-point", ((JSONObject)values.get(0)).get("ItemName"));
      assertEquals("72.5", ((JSONObject)values.get(0)).get("Value"));
      assertEquals("slot:/unnamed", ((JSONObject)values.get(1)).get("ItemName"), "without a cloud id, the last part of the nav ord");
      assertEquals("cov-point", ((JSONObject)values.get(2)).get("ItemName"));
      // The COV sample's Time is the string form of the record's time, the absolute time 1000 ms.
      assertEquals(BAbsTime.make(1000).toString(), ((JSONObject)values.get(2)).get("Time"));
    }
    finally
    {
      CloudTests.stop(ccs);
    }
  }

  /** The config factory makes each registered config; the AMQP ones name AMQP and the RPK authenticator and validate. */
  @Test
  void configFactoryMakesConfigsThatValidate()
  {
    BCloudConnectionService ccs = ForgeTests.service(broker.url());
    BAbstractChannelConfigFactory factory = ccs.getChannelConfigFactory("Forge").orElseThrow();
    // The expected class for each registered type. Backup, History, Messaging and Model map to
    // shared Forge classes rather than AMQP ones.
    Map<String, Class<?>> registered = Map.of("Alarm", BForgeAmqpAlarmChannelConfig.class, "Backup", BForgeBackupChannelConfig.class,
      "Command", BForgeAmqpCommandChannelConfig.class, "Event", BForgeAmqpEventChannelConfig.class,
      "Heartbeat", BForgeAmqpHeartbeatChannelConfig.class, "History", BForgeHistoryChannelConfig.class,
      "Messaging", BForgeMessageChannelConfig.class, "Point", BForgeAmqpPointChannelConfig.class, "Model", BForgeModelChannelConfig.class);
    // The type name is the assertion message, so a mismatch reports which channel type failed.
    registered.forEach((type, cls) -> assertEquals(cls, factory.makeChannelConfig(type).orElseThrow().getClass(), type));
    BAbstractClientAuthenticator rpk = ccs.getAuthenticator(ForgeConstants.AUTH_PLATFORM_TYPE_RPK);
    BChannelConfig config = null;
    // These five types are the AMQP mono-transport configs. Each is added in its own channel under
    // the service before its transport and authenticator are checked.
    for (String type : new String[] { "Heartbeat", "Alarm", "Event", "Point", "Command" })
    {
      ForgeTests.BTestChannel channel = new ForgeTests.BTestChannel();
      config = factory.makeChannelConfig(type).orElseThrow();
      channel.add("channelConfig", config);
      ccs.getChannels().add(null, channel);
      assertEquals("AMQP", ((BForgeMonoTransportChannelConfig)config).getTransportInformation().getTransportType());
      // The operation id "any" still resolves to the one AMQP transport and the rpk authenticator,
      // because a mono-transport config has exactly one of each.
      assertSame(ccs.getTransports().getTransport("Forge", "AMQP"), config.getTransport("any"));
      assertSame(rpk, config.getAuthenticator("any"));
      // An empty error string means the config is valid.
      assertEquals("", validate(config), type);
    }
    // After the loop, config holds the Command config, and the remaining checks run against it.
    ccs.getAuthenticators().remove(rpk);
    BPasswordAuthenticator other = CloudTests.password(broker.url(), "x");
    // The replacement carries the rpk authenticator id but is a password authenticator, so
    // validation reports an invalid authenticator instead of a missing one.
    other.setAuthenticatorId(ForgeConstants.AUTH_PLATFORM_TYPE_RPK);
    ccs.getAuthenticators().add("other", other);
    assertEquals("Invalid authenticator configured;", validate(config));
    ccs.getAuthenticators().remove(other);
    ccs.getTransports().remove(ccs.getTransports().getTransport("Forge", "AMQP"));
    // With both the transport and the authenticator removed, both errors are appended in this
    // order, each ending with a semicolon.
    assertEquals("No AMQP transport;No authenticator RpkAuthenticator;", validate(config));
  }

  /** A heartbeat channel without a config faults with the reason, not an exception of its own. */
  @Test
  void heartbeatWithoutConfigFaultsWithTheReason()
  {
    BCloudConnectionService ccs = CloudTests.service();
    // With an empty platform type there is no channel config, so the fault text ends with the
    // empty platform name after "platform ".
    ccs.setPlatformType("");
    BHeartbeatChannel heartbeat = new BHeartbeatChannel();
    ccs.getChannels().add("heartbeat", heartbeat);
    CloudTests.start(ccs);
    try
    {
      heartbeat.run();
      assertTrue(heartbeat.getStatus().isDown());
      assertEquals("Could not send heartbeat: No channel config for platform ", heartbeat.getFaultCause());
    }
    finally
    {
      CloudTests.stop(ccs);
    }
  }

  private static String validate(BChannelConfig config)
  {
    // Collects whatever validateConfiguration appends; an empty result means the config is valid.
    StringBuilder errors = new StringBuilder();
    config.validateConfiguration("test", errors);
    return errors.toString();
  }

  private static Message<byte[]> next()
    throws Exception
  {
    // Waits up to 10 seconds; a null delivery means no message arrived, and the test fails here.
    Delivery delivery = events.receive(10, TimeUnit.SECONDS);
    assertNotNull(delivery, "a message reached the broker");
    return delivery.message();
  }

  private static String body(Message<byte[]> message)
    throws Exception
  {
    // Message bodies are UTF-8 JSON text.
    return new String(message.body(), StandardCharsets.UTF_8);
  }
}
