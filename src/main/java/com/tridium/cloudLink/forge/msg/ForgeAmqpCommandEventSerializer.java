package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.command.CommandEvent;
import com.tridium.cloudLink.forge.channel.BForgeMonoTransportChannelConfig;
import com.tridium.json.JSONWriter;

import java.time.OffsetDateTime;

/**
 * Writes an event about a cloud command into a Forge event, tied to the command by its correlation
 * id.
 */
public class ForgeAmqpCommandEventSerializer
{
  public void serialize(CommandEvent event, BForgeMonoTransportChannelConfig config, JSONWriter json)
  {
    json.key(ForgeAmqpEventSerializer.EVENT_TYPE).value(COMMAND);
    json.key(ForgeAmqpEventSerializer.TIME).value(OffsetDateTime.now().toString());
    json.key(ForgeAmqpHandler.CORRELATION_ID).value(event.getCorrelationId());
  }

  static final String COMMAND = "Command";
}
