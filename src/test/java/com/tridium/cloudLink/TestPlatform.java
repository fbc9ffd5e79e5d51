/*
 * Defines a "Test" platform so tests can use the same registry lookups as a real platform without
 * a cloud behind them. The config factory maps two channel type names to config classes. The three
 * handler factories differ only in their transport type string and inherit key extraction,
 * correlation-id extraction, logging and the heartbeat handler from BTestHandlerFactory. A channel
 * config turns an operation id into a transport config through operationMap. A handler factory
 * turns a handler interface into a class through messageHandlerTypes.
 */
package com.tridium.cloudLink;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BMessageChannelConfig;
import com.tridium.cloudLink.channel.BMultiTransportChannelConfig;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;
import com.tridium.cloudLink.transport.IGetMessageKey;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.Mqtt3Message;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.baja.driver.point.BProxyExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

/**
 * A platform "Test" for the tests: its config factory, channel configs and handler factories, found
 * through the registry like a real platform's. Inbound messages are keyed by topic; a topic
 * replies/ID answers the request with correlation id ID.
 */
public final class TestPlatform
{
  /**
   * Every getPlatformType in this class returns this value, so the factory, the configs and the
   * handler factories all report the same platform.
   */
  public static final String PLATFORM = "Test";

  @NiagaraType
  public static class BTestConfigFactory extends BAbstractChannelConfigFactory
  {
    public Type getType() { return Sys.loadType(BTestConfigFactory.class); }

    public String getPlatformType() { return PLATFORM; }

    protected void registerConfigs()
    {
      // Only these two channel type names are registered for this platform.
      configTypes.put("Messaging", BTestMessageChannelConfig.class);
      configTypes.put("Heartbeat", BTestHeartbeatChannelConfig.class);
    }
  }

  @NiagaraType
  public static class BTestMessageChannelConfig extends BMessageChannelConfig
  {
    public Type getType() { return Sys.loadType(BTestMessageChannelConfig.class); }

    public String getPlatformType() { return PLATFORM; }
  }

  @NiagaraType
  public static class BTestHeartbeatChannelConfig extends BMultiTransportChannelConfig
  {
    public Type getType() { return Sys.loadType(BTestHeartbeatChannelConfig.class); }

    /**
     * A transport config built from "MQTT3" and "Password"; registerOps reads it back through
     * get(mqtt).
     */
    public static final Property mqtt = newProperty(0, new BTransportConfig("MQTT3", "Password"), null);

    public String getPlatformType() { return PLATFORM; }

    protected void registerOps()
    {
      // Maps the heartbeat operation id to the mqtt property's value, so that operation resolves
      // to the MQTT3 transport config; the cast is needed because get returns a plain value.
      operationMap.put(ISendHeartbeatHandler.getOperationId(), (BTransportConfig)get(mqtt));
    }
  }

  /** Publishes "beat" to topic heartbeat; the publish's result says it was sent. */
  public static class TestHeartbeatHandler implements ISendHeartbeatHandler
  {
    /**
     * The config is unused, because every heartbeat this handler builds is the same.
     */
    public TestHeartbeatHandler(BChannelConfig config) {}

    public IMessage toMessage(boolean isFinal)
    {
      // isFinal is ignored; each call builds a new publish whose payload is the UTF-8 bytes of
      // "beat".
      return new Mqtt3Message(Mqtt3Publish.builder().topic("heartbeat").payload("beat".getBytes(StandardCharsets.UTF_8)).build());
    }

    public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Boolean> channelFuture, IMessage message)
    {
      CompletableFuture<IMessageResponse> f = new CompletableFuture<>();
      // The returned future is left for the caller to complete with the response. When it
      // completes, channelFuture gets true if there was no error and false if f failed, so
      // channelFuture stays pending until f completes.
      f.whenComplete((resp, err) -> channelFuture.complete(err == null));
      return f;
    }
  }

  public abstract static class BTestHandlerFactory extends BAbstractCloudLinkHandlerFactory
  {
    public String getPlatformType() { return PLATFORM; }

    public IGetMessageKey<? extends IMessage> getMessageKeyHandler()
    {
      // The key is the "topic" metadata value cast to String; if that lookup yields null, the key
      // is null.
      return (IGetMessageKey<IMessage>)m -> (String)m.getMetadata().get("topic");
    }

    public IGetMessageKey<? extends IMessage> getMessageCorrelationIdHandler()
    {
      return (IGetMessageKey<IMessage>)m ->
      {
        String topic = (String)m.getMetadata().get("topic");
        // Requires a topic entry, because startsWith is called on it unchecked. Example:
        // "replies/42" gives correlation id "42", while "heartbeat" gives null, meaning not a
        // reply.
        return topic.startsWith("replies/") ? topic.substring("replies/".length()) : null;
      };
    }

    /**
     * Messages are not logged for this platform.
     */
    public Consumer<IMessage> getMessageLogger() { return m -> {}; }

    protected void registerHandlers()
    {
      // This is the only registration, so the MQTT3, MQTT5 and HTTP factories all offer just the
      // heartbeat handler.
      messageHandlerTypes.put(ISendHeartbeatHandler.class, TestHeartbeatHandler.class);
    }
  }

  @NiagaraType
  public static class BTestMqtt3HandlerFactory extends BTestHandlerFactory
  {
    public Type getType() { return Sys.loadType(BTestMqtt3HandlerFactory.class); }

    /**
     * The only override besides getType; everything else comes unchanged from BTestHandlerFactory.
     */
    public String getTransportType() { return "MQTT3"; }
  }

  @NiagaraType
  public static class BTestMqtt5HandlerFactory extends BTestHandlerFactory
  {
    public Type getType() { return Sys.loadType(BTestMqtt5HandlerFactory.class); }

    public String getTransportType() { return "MQTT5"; }
  }

  @NiagaraType
  public static class BTestHttpHandlerFactory extends BTestHandlerFactory
  {
    public Type getType() { return Sys.loadType(BTestHttpHandlerFactory.class); }

    public String getTransportType() { return "HTTP"; }
  }

  @NiagaraType
  public static class BTestProxyExt extends BProxyExt
  {
    public Type getType() { return Sys.loadType(BTestProxyExt.class); }

  }

  /**
   * Not instantiable; the class only holds the nested types.
   */
  private TestPlatform() {}
}
