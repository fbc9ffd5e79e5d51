package com.tridium.cloudLink.transport;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.qpid.protonj2.client.Message;
import org.apache.qpid.protonj2.client.exceptions.ClientException;

/**
 * An AMQP 1.0 message as a transport message: its body bytes, and its application properties (the
 * headers) as metadata. A received message's metadata also holds its message id and correlation id
 * when it has them.
 */
public class AmqpMessage
  implements IMessage
{
  public AmqpMessage(byte[] payload, Map<String, ?> properties)
  {
    this.payload = payload;
    this.metadata = new LinkedHashMap<>(properties);
  }

  /**
   * A received message; a body that is not binary is taken as its text.
   */
  public AmqpMessage(Message<?> message)
    throws ClientException
  {
    Object body = message.body();
    payload = body instanceof byte[] ? (byte[])body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
    metadata = new LinkedHashMap<>();
    message.forEachProperty(metadata::put);
    if (message.messageId() != null)
    {
      metadata.put(MESSAGE_ID, message.messageId().toString());
    }
    if (message.correlationId() != null)
    {
      metadata.put(CORRELATION_ID, message.correlationId().toString());
    }
  }

  /**
   * The message to send: the payload as a binary body, the metadata as application properties.
   */
  public Message<byte[]> toMessage()
    throws ClientException
  {
    Message<byte[]> message = Message.create(payload);
    for (Map.Entry<String, Object> header : metadata.entrySet())
    {
      message.property(header.getKey(), header.getValue());
    }
    return message;
  }

  @Override
  public int getLength() { return payload.length; }

  @Override
  public byte[] getPayload() { return payload; }

  @Override
  public Map<String, Object> getMetadata() { return metadata; }

  public static final String MESSAGE_ID = "message-id";
  public static final String CORRELATION_ID = "correlation-id";

  private final byte[] payload;
  private final Map<String, Object> metadata;
}
