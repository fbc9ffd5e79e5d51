package com.tridium.cloudLink.forge;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.auth.BAbstractForgeAuthenticator;
import com.tridium.cloudLink.msg.IMessageHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.BAmqpTransport;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * Test helpers for the Forge platform: a Forge authenticator that hands out the broker's address
 * (the RPK authenticator's identity service is not part of these tests), a plain channel of the
 * channel types no channel class of the project sends yet, and a connection service tree on the platform.
 */
public final class ForgeTests
{
  private ForgeTests() {}

  public static final String SYSTEM_GUID = "guid-1";
  public static final String DEVICE = "station-forge";

  @NiagaraType
  public static class BTestForgeAuthenticator extends BAbstractForgeAuthenticator
  {
    public Type getType() { return Sys.loadType(BTestForgeAuthenticator.class); }

    public String endPoint = "";
    public boolean registered = true;

    public void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> props) {}
    public Map<String, Object> getPlatformProperties() { return Collections.emptyMap(); }
    public boolean canAuthenticate() { return true; }
    public boolean isRegistered() { return registered; }
    public boolean canRegister() { return true; }
    public boolean isAuthenticated() { return true; }
    public Map<String, String> getConnectionInfo(String key) { return Map.of("hostName", endPoint, "id", DEVICE, "token", "secret"); }
  }

  @NiagaraType
  public static class BTestChannel extends BAbstractClientChannel
  {
    public Type getType() { return Sys.loadType(BTestChannel.class); }

    public BTestChannel() {}

    /** A channel of the type, which gets that type's config from the platform when it starts. */
    public BTestChannel(String type) { set(channelType, BString.make(type)); }

    public static final Topic happened = newTopic(0, null);
  }

  /** A Forge service with the test authenticator (id RpkAuthenticator) and an AMQP transport. */
  public static BCloudConnectionService service(String brokerUrl)
  {
    BCloudConnectionService ccs = CloudTests.service();
    ccs.setPlatformType(ForgeConstants.CLOUD_LINK_FORGE_PLATFORM);
    BTestForgeAuthenticator auth = new BTestForgeAuthenticator();
    auth.setAuthenticatorId(ForgeConstants.AUTH_PLATFORM_TYPE_RPK);
    auth.setSystemId(DEVICE);
    auth.setSystemGuid(SYSTEM_GUID);
    auth.endPoint = brokerUrl;
    ccs.getAuthenticators().add("rpk", auth);
    BAmqpTransport transport = new BAmqpTransport();
    transport.setAuthenticatorId(ForgeConstants.AUTH_PLATFORM_TYPE_RPK);
    transport.setConnectRetryInterval(BRelTime.makeSeconds(1));
    ccs.getTransports().add("amqp", transport);
    return ccs;
  }

  /** Sends the handler's message as a channel does: queued on the config, then the transport woken. */
  public static <R> CompletableFuture<R> send(BChannelConfig config, String operationId, IMessageHandler<R> handler)
  {
    return send(config, operationId, handler, true);
  }

  public static <R> CompletableFuture<R> send(BChannelConfig config, String operationId, IMessageHandler<R> handler, boolean isFinal)
  {
    BAbstractTransport transport = config.getTransport(operationId);
    CompletableFuture<R> result = new CompletableFuture<>();
    config.enqueueMessage(operationId, new MessageWrapper<>(handler.toMessage(isFinal), handler.getFuture(result), transport.getMessageRetries()));
    transport.notifyPending();
    return result;
  }
}
