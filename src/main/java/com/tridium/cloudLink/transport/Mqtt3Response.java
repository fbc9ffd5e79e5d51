package com.tridium.cloudLink.transport;

import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

/**
 * The result of an MQTT 3 publish: the client completes it with the publish it sent.
 */
public class Mqtt3Response
  implements IMessageResponse
{
  public Mqtt3Response(Mqtt3Publish publish)
  {
    this.publish = publish;
  }

  public Mqtt3Publish getPublish() { return publish; }

  @Override
  public byte[] getPayload() { return publish.getPayloadAsBytes(); }

  private final Mqtt3Publish publish;
}
