package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.forge.channel.BForgeMonoTransportChannelConfig;
import com.tridium.json.JSONWriter;

import java.time.OffsetDateTime;

import javax.baja.event.BEvent;
import javax.baja.sys.Property;

/**
 * Writes a framework event into a Forge event: its type, the time, and its properties as data.
 */
public class ForgeAmqpEventSerializer
{
  public void serialize(BEvent event, BForgeMonoTransportChannelConfig config, JSONWriter json)
  {
    json.key(EVENT_TYPE).value(event.getType().toString());
    json.key(TIME).value(OffsetDateTime.now().toString());
    json.key(DATA).object();
    for (Property property : event.getPropertiesArray())
    {
      json.key(property.getName()).value(event.get(property).toString());
    }
    json.endObject();
  }

  static final String EVENT_TYPE = "EventType";
  static final String TIME = "Time";
  static final String DATA = "Data";
}
