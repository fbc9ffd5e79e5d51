package com.tridium.cloudLink.transport;

import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;
import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserPropertiesBuilder;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An MQTT 5 publish as a transport message. Its metadata holds the topic, the user properties and,
 * when present, the correlation data as text.
 */
public class Mqtt5Message
  implements IMessage
{
  public Mqtt5Message(Mqtt5Publish publish)
  {
    this.publish = publish;
  }

  /**
   * A publish to the topic whose user properties are the given properties, as text.
   */
  public Mqtt5Message(String topic, byte[] payload, Map<String, ?> properties)
  {
    Mqtt5UserPropertiesBuilder userProperties = Mqtt5UserProperties.builder();
    properties.forEach((name, value) -> userProperties.add(name, String.valueOf(value)));
    this.publish = Mqtt5Publish.builder()
      .topic(topic)
      .payload(payload)
      .userProperties(userProperties.build())
      .build();
  }

  public Mqtt5Publish getPublish() { return publish; }

  @Override
  public int getLength() { return publish.getPayloadAsBytes().length; }

  @Override
  public byte[] getPayload() { return publish.getPayloadAsBytes(); }

  @Override
  public Map<String, Object> getMetadata()
  {
    Map<String, Object> metadata = new LinkedHashMap<>();
    publish.getUserProperties().asList()
      .forEach(p -> metadata.put(p.getName().toString(), p.getValue().toString()));
    publish.getCorrelationData()
      .ifPresent(data -> metadata.put(CORRELATION_DATA, StandardCharsets.UTF_8.decode(data).toString()));
    metadata.put(Mqtt3Message.TOPIC, publish.getTopic().toString());
    return metadata;
  }

  public static final String CORRELATION_DATA = "correlationData";

  private final Mqtt5Publish publish;
}
