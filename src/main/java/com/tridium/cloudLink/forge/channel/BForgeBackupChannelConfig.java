package com.tridium.cloudLink.forge.channel;

import com.tridium.cloudLink.channel.BTransportConfig;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BForgeBackupChannelConfig is the channel configuration object for
 * Forge backup.
 */
@NiagaraType
@NiagaraProperty(name = "transportInformation", type = "BTransportConfig", defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_FEDERATED)", flags = Flags.READONLY, override = true)
public class BForgeBackupChannelConfig
  extends BForgeMonoTransportChannelConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  ////////////////////////////////////////////////////////////////
  // Property "transportInformation"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code transportInformation} property.
   * Client and server transport configuration information.
   * @see #getTransportInformation
   * @see #setTransportInformation
   */
  public static final Property transportInformation = newProperty(Flags.READONLY, new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_FEDERATED), null);


  @Override
  public Type getType() { return TYPE; }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BForgeBackupChannelConfig.class);
    
    /**
     * Fixed label naming HTTP to match the fixed default transport above; it is not read from the
     * current transport, so change both together.
     */
    private static final String CHANNEL_CONFIG_STRING = "Backup Channel Config: HTTP";

////////////////////////////////////////////////////////////////
// NiagaraObject overrides
////////////////////////////////////////////////////////////////
    @Override
    public String toString(Context cx)
    {
        // Returns the same label whatever the context or the transport's state.
        return CHANNEL_CONFIG_STRING;
    }
}
