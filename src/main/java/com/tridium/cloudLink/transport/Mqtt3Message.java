/*
 * Presents an MQTT 3 publish to the transport as a message. The payload comes straight from the
 * publish, and the metadata is a one-entry map from TOPIC to the topic's text.
 */
package com.tridium.cloudLink.transport;

import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import java.util.Collections;
import java.util.Map;

/**
 * An MQTT 3 publish as a transport message. Its metadata holds the topic.
 */
public class Mqtt3Message
  implements IMessage
{
  public Mqtt3Message(Mqtt3Publish publish)
  {
    this.publish = publish;
  }

  public Mqtt3Publish getPublish() { return publish; }

  @Override
  public int getLength() { return publish.getPayloadAsBytes().length; }

  @Override
  public byte[] getPayload() { return publish.getPayloadAsBytes(); }

  @Override
  public Map<String, Object> getMetadata()
  {
    // Immutable one-entry map, so callers cannot add keys to it.
    return Collections.singletonMap(TOPIC, publish.getTopic().toString());
  }

  public static final String TOPIC = "topic";

  private final Mqtt3Publish publish;
}
