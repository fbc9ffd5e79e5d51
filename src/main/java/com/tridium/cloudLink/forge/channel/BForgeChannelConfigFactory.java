/*
 * Supplies the Forge platform's channel configuration classes, keyed by channel name, to the
 * inherited factory logic. getPlatformType names the platform, and registerConfigs fills the
 * inherited configTypes map. This class never calls registerConfigs itself, so when the map gets
 * filled is decided by the base class.
 */
package com.tridium.cloudLink.forge.channel;

import com.tridium.cloudLink.BAbstractChannelConfigFactory;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BForgeChannelConfigFactory defines the channel config types for FORGE platform
 */
@NiagaraType
public class BForgeChannelConfigFactory extends BAbstractChannelConfigFactory
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  @Override
  public Type getType() { return TYPE; }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BForgeChannelConfigFactory.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

    @Override
    public String getPlatformType()
    {
        // Matches the value that the Forge history and model channel configs return from their own
        // getPlatformType.
        return "Forge";
    }

    @Override
    protected void registerConfigs()
    {
        // Each put stores one name-to-class pair, and a repeated key would silently replace the
        // earlier class, so the nine names must stay distinct.
        configTypes.put("Alarm", BForgeAmqpAlarmChannelConfig.class);
        configTypes.put("Backup", BForgeBackupChannelConfig.class);
        configTypes.put("Command", BForgeAmqpCommandChannelConfig.class);
        configTypes.put("Event", BForgeAmqpEventChannelConfig.class);
        configTypes.put("Heartbeat", BForgeAmqpHeartbeatChannelConfig.class);
        configTypes.put("History", BForgeHistoryChannelConfig.class);
        configTypes.put("Messaging", BForgeMessageChannelConfig.class);
        configTypes.put("Point", BForgeAmqpPointChannelConfig.class);
        configTypes.put("Model", BForgeModelChannelConfig.class);
    }
}
