package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.forge.channel.IForgeChannelConfig;
import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the Forge AMQP message handlers: the JSON body is written into a string as the handler
 * adds to it, and the message headers (command, version, system GUID, correlation id) go with it as
 * the AMQP message's application properties.
 */
public abstract class ForgeAmqpHandler
  implements IMessageBuilder
{
  protected ForgeAmqpHandler()
  {
  }

  /**
   * The headers of every message of this handler, with a new correlation id.
   */
  protected void makeMessageHeaders(String command, String version, IForgeChannelConfig config)
  {
    correlationId = UUID.randomUUID().toString();
    messageHeaders.put(COMMAND, command);
    messageHeaders.put(VERSION, version);
    messageHeaders.put(SYSTEM_GUID, config.getSystemGuid());
    messageHeaders.put(CORRELATION_ID, correlationId);
  }

  /**
   * Starts a new, empty body.
   */
  protected void initializeMessage()
  {
    stringWriter = new StringWriter();
    jsonSerializer = QuickJSONWriter.make(stringWriter);
  }

  /**
   * The message of the body written so far and the headers; a handler that goes on to the next
   * batch starts a new body.
   */
  @Override
  public IMessage toMessage(boolean isFinal)
  {
    IMessage message = new AmqpMessage(stringWriter.toString().getBytes(StandardCharsets.UTF_8), messageHeaders);
    if (!isFinal)
    {
      initializeMessage();
    }
    return message;
  }

  /**
   * The transport the handler's messages go over.
   */
  protected abstract BAbstractTransport getTransport();

  protected StringWriter stringWriter;
  protected JSONWriter jsonSerializer;
  protected final Map<String, Object> messageHeaders = new LinkedHashMap<>();
  protected String correlationId;

  public static final String COMMAND = "Command";
  public static final String VERSION = "Version";
  public static final String SYSTEM_GUID = "SystemGuid";
  public static final String CORRELATION_ID = "CorrelationId";
}
