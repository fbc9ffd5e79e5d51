package com.tridium.cloudLink.transport;

import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PublishResult;

/**
 * The result of an MQTT 5 publish as the client reports it.
 */
public class Mqtt5Response
  implements IMessageResponse
{
  public Mqtt5Response(Mqtt5PublishResult result)
  {
    this.result = result;
  }

  public Mqtt5PublishResult getResult() { return result; }

  @Override
  public byte[] getPayload() { return result.getPublish().getPayloadAsBytes(); }

  private final Mqtt5PublishResult result;
}
