package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.forge.channel.BForgeMonoTransportChannelConfig;
import com.tridium.json.JSONWriter;

import java.time.OffsetDateTime;

import javax.baja.sys.BComponentEvent;

/**
 * Writes an event a component fired into a Forge event: the topic, the time, the component's slot
 * path and the event's value.
 */
public class ForgeAmqpComponentEventSerializer
{
  public void serialize(BComponentEvent event, BForgeMonoTransportChannelConfig config, JSONWriter json)
  {
    json.key(ForgeAmqpEventSerializer.EVENT_TYPE).value(event.getSlot().getName());
    json.key(ForgeAmqpEventSerializer.TIME).value(OffsetDateTime.now().toString());
    json.key(SOURCE).value(event.getSourceComponent().getSlotPath().toString());
    json.key(ForgeAmqpEventSerializer.DATA).value(String.valueOf(event.getValue()));
  }

  static final String SOURCE = "Source";
}
