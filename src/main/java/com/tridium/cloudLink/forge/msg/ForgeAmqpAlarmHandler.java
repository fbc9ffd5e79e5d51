package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.forge.channel.BForgeAmqpAlarmChannelConfig;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BFacets;

/**
 * Base of the Forge AMQP alarm handlers: writes alarm records into the body.
 */
public abstract class ForgeAmqpAlarmHandler
  extends ForgeAmqpHandler
{
  protected ForgeAmqpAlarmHandler(BForgeAmqpAlarmChannelConfig config)
  {
    this.config = config;
  }

  /**
   * Writes the alarm as one JSON object at the body's current place; the message has data from then
   * on.
   */
  protected void serializeAlarm(BAlarmRecord alarm)
  {
    jsonSerializer.object()
      .key("Uuid").value(alarm.getUuid().toString())
      .key("Source").value(alarm.getSource().encodeToString())
      .key("AlarmClass").value(alarm.getAlarmClass())
      .key("Priority").value(alarm.getPriority())
      .key("SourceState").value(alarm.getSourceState().getTag())
      .key("AckState").value(alarm.getAckState().getTag())
      .key("AckRequired").value(alarm.getAckRequired())
      .key("Timestamp").value(alarm.getTimestamp().encodeToString())
      .key("NormalTime").value(alarm.getNormalTime().encodeToString())
      .key("AckTime").value(alarm.getAckTime().encodeToString())
      .key("AlarmData").object();
    BFacets data = alarm.getAlarmData();
    for (String key : data.list())
    {
      jsonSerializer.key(key).value(data.get(key).toString());
    }
    jsonSerializer.endObject().endObject();
    _hasData = true;
  }

  protected boolean _hasData;
  protected final BForgeAmqpAlarmChannelConfig config;
}
