package com.tridium.cloudLink.provisioning;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.BClientAuthenticatorsFolder;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BClientChannelsFolder;
import com.tridium.cloudLink.channel.BMessageChannelConfig;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.BTransportsFolder;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;

/**
 * This folder holds the slot configuration for the provisioning of the static cloud link slots
 */
@NiagaraType
@NiagaraProperty(
  name = "configurationIdentifier",
  type = "BString",
  defaultValue = "BString.DEFAULT"
)
public class BCloudLinkProvisioning extends BComponent
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "configurationIdentifier"

  /**
   * Slot for the {@code configurationIdentifier} property.
   * 
   * Identifier for the device configuration
   * @see #getConfigurationIdentifier
   * @see #setConfigurationIdentifier
   */
  public static final Property configurationIdentifier = newProperty(0, BString.DEFAULT, null);
  
  /**
   * Get the {@code configurationIdentifier} property.
   * 
   * Identifier for the device configuration
   * @see #configurationIdentifier
   */
  public String getConfigurationIdentifier() 
  { 
    return getString(configurationIdentifier); 
  }
  
  /**
   * Set the {@code configurationIdentifier} property.
   * 
   * Identifier for the device configuration
   * @see #configurationIdentifier
   */
  public void setConfigurationIdentifier(String v) 
  { 
    setString(configurationIdentifier, v, null); 
  }

  //endregion Property "configurationIdentifier"

  //region Type

  @Override
  public Type getType() 
  { 
    return TYPE; 
  }
  
  public static final Type TYPE = Sys.loadType(BCloudLinkProvisioning.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * This function takes the provided CloudLinkConfiguration and configures
   * the device with the necessary new dynamic slots, as well as setting values
   * for existing slots.
   *
   * @param configuration the CloudLinkConfiguration to apply to the device.
   */
  public void configureCCS(CloudLinkConfiguration configuration)
  {
    // A null configuration is logged and ignored, so nothing is changed and the station is not
    // saved.
    if(configuration == null)
    {
      log.info("configureCCS invoked with null configuration");
      return;
    }

    // The service is found by walking up the parents, so provisioning only acts while this
    // component sits somewhere below a BCloudConnectionService.
    BCloudConnectionService ccs = getCloudConnectionService();
    if(ccs == null)
    {
      log.info("configureCCS unable to locate cloud connection service");
      return;
    }
    BClientAuthenticatorsFolder authenticators = ccs.getAuthenticators();
    // Authenticators, then transports, then channels are applied in that order. Within each group
    // the order follows HashMap iteration, not the order entries were added.
    for (ComponentConfiguration config : configuration.getAuthenticators())
    {
      processConfiguration(authenticators, config, BAbstractClientAuthenticator.class);
    }

    BTransportsFolder transports = ccs.getTransports();
    for(ComponentConfiguration config : configuration.getTransports())
    {
      processConfiguration(transports, config, BAbstractTransport.class);
    }

    BClientChannelsFolder channels = ccs.getChannels();
    for (ComponentConfiguration config : configuration.getChannels())
    {
      processConfiguration(channels, config, BAbstractClientChannel.class);
    }

    // This runs after all transports and channels are applied, so the Messaging channel sees the
    // new transports. It is skipped when the configuration carries no transports. The cast
    // requires that channel's config to be a BMessageChannelConfig.
    if(!configuration.getTransports().isEmpty())
    {
      // let the messaging channel reconfigure its transports
      BAbstractClientChannel channel = channels.getChannel("Messaging");
      if(channel != null)
      {
        BMessageChannelConfig channelConfig = (BMessageChannelConfig) channel.getChannelConfig();
        channelConfig.configureTransports();
      }

    }

    // The save happens only when a station is running; Sys.getStation() is null otherwise.
    BStation station = Sys.getStation();
    if(station != null)
    {
      station.save();
    }
  }

  /**
   * Applies one entry to parent. A missing slot is created as a dynamic property. An existing slot
   * is updated only when its module and type names both match the entry. typeRestriction is
   * checked only for newly created complex values; simple values are never checked against it.
   */
  private void processConfiguration(BComplex parent, ComponentConfiguration config, Class<? extends BValue> typeRestriction)
  {
    Property property = parent.getProperty(config.getName());
    if(property == null)
    {
      // create the new property passed in
      if (parent.isStruct())
      {
        // A struct's slot set is fixed, so names not already on it are skipped instead of added.
        log.info(() -> String.format("Skipping addition of dynamic slot %s; cannot add to a BStruct of type %s",
          config.getName(), parent.getType().getTypeName()));
        return;
      }
      
      BTypeSpec spec = BTypeSpec.make(config.getModule(), config.getType());
      BValue propertyValue;

      try
      {
        // A simple value is decoded from the entry's value. A complex value is instantiated, then
        // filled from the nested entries before it is added, so it arrives fully configured.
        if(spec.getTypeInfo().is(BSimple.TYPE))
        {
          propertyValue = makeValue(spec, config.getValue());
        }
        else
        {
          BObject obj = spec.getInstance();
          if(!typeRestriction.isInstance(obj))
          {
            log.info(() -> String.format("unable to create %s as a %s", spec, typeRestriction.getName()));
            return;
          }

          // Any non-simple type that passes the restriction must be a BComplex for this cast.
          BComplex complexValue = (BComplex) obj;
          processSlots(config, complexValue);
          propertyValue = complexValue;
        }
      }
      catch(TypeNotFoundException ex)
      {
        // The stack trace is attached only when FINE logging is enabled; the same pattern is used
        // below.
        log.log(Level.WARNING, "Provisioning information contains unknown type " + spec, log.isLoggable(Level.FINE) ? ex : null);
        return;
      }

      BFacets facets = null;
      int flags = 0;
      try
      {
        // Without a facets string, or with one that fails to parse (which is logged), the property
        // is added with null facets.
        if (config.getFacets() != null)
        {
          facets = BFacets.make(config.getFacets());
        }
      }
      catch(IOException ex)
      {
        log.log(Level.INFO, "error deserializing facets [" + config.getFacets() + ']', log.isLoggable(Level.FINE) ? ex : null);
      }
      // When no flags string is given, the new property gets flags 0.
      if(config.getFlags() != null)
      {
        flags = Flags.decodeFromString(config.getFlags());
      }
      // The cast requires parent to be a property container. A failed add is logged and the
      // remaining entries still run.
      try
      {
        ((BIPropertyContainer) parent).add(config.getName(),propertyValue,flags,facets,null);
      }
      catch(Exception ex)
      {
        log.log(Level.INFO, "unable to add property [" + config.getName() + "] to parent [" + parent.getName() + ']', log.isLoggable(Level.FINE)?ex:null);
      }
    }
    else
    {
      // The match uses the bare type name and module name separately. For example, module "baja"
      // with type "String" matches an existing BString property.
      if(!property.getType().getTypeName().equals(config.getType()) ||
        !property.getType().getModule().getModuleName().equals(config.getModule()))
      {
        log.info(() -> String.format("Configuration type %s:%s does not match type %s of existing property value of %s",
          config.getModule(), config.getType(), property.getType().getTypeSpec().toString(null), config.getName()));
        return;
      }

      // The property already exists. Go through the slots on our new property, and change any values based on passed in configuration
      if (property.getType().is(BSimple.TYPE))
      {
        // An existing simple value is replaced outright. An existing complex value is merged, so
        // only its named child slots change.
        parent.set(property, makeValue(property.getType().getTypeSpec(), config.getValue()));
      }
      else
      {
        BComplex value = parent.get(property).asComplex();
        processSlots(config, value);
      }
    }
  }

  /**
   * Nested entries use BValue as the restriction, so any type is accepted below the top level.
   */
  private void processSlots(ComponentConfiguration config, BComplex complexValue)
  {
    for (ComponentConfiguration componentConfiguration : config.getProperties())
    {
      processConfiguration(complexValue, componentConfiguration, BValue.class);
    }
  }

  /**
   * Return the station's instance of the BCloudConnectionService
   */
  protected BCloudConnectionService getCloudConnectionService()
  {
    // The search starts at the parent, and the result is null when no ancestor is the service.
    BComplex parent = getParent();
    while(parent != null && !(parent instanceof BCloudConnectionService))
    {
      parent = parent.getParent();
    }

    return (BCloudConnectionService) parent;
  }

  /**
   * A String is decoded with the target type's decodeFromString. A boxed Boolean, Double, Integer,
   * Long or Float becomes the matching baja simple whatever spec says. Any other non-null value is
   * decoded from its toString(). If the value is null or decoding fails, the result falls back to
   * spec.getInstance().
   */
  protected BSimple makeValue(BTypeSpec spec, Object obj)
  {
    try
    {
      if(obj instanceof String)
      {
        return (BSimple)spec.getInstance().asSimple().decodeFromString((String) obj);
      }
      else if(obj instanceof Boolean)
      {
        return BBoolean.make((Boolean)obj);
      }
      else if(obj instanceof Double)
      {
        return BDouble.make((Double) obj);
      }
      else if(obj instanceof Integer)
      {
        return BInteger.make((Integer) obj);
      }
      else if(obj instanceof Long)
      {
        return BLong.make((Long) obj);
      }
      else if(obj instanceof Float)
      {
        return BFloat.make((Float) obj);
      }
      else if(obj == null)
      {
        return spec.getInstance().asSimple();
      }
      else
      {
        return (BSimple) spec.getInstance().asSimple().decodeFromString(obj.toString());
      }
    }
    catch(IOException ex)
    {
      log.log(Level.INFO, "error deserializing value [" + obj + ']', log.isLoggable(Level.FINE) ? ex : null);
      return spec.getInstance().asSimple();
    }
  }

  public static final BCloudLinkProvisioning DEFAULT = new BCloudLinkProvisioning();

  protected static final Logger log = Logger.getLogger("cloudLink.provisioning");
}
