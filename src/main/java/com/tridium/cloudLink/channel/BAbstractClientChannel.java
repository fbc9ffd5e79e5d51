package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;

import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Base of the channels of a cloud connection service. A channel sends one kind of station data;
 * its channel config, made by the config factory of the service's platform for the channel type,
 * says which transports and authenticators it uses.
 */
@NiagaraType
@NiagaraProperty(name = "channelType", type = "BString", defaultValue = "BString.DEFAULT", flags = Flags.READONLY)
public abstract class BAbstractClientChannel
  extends BAbstractService
{
  public static final Property channelType = newProperty(Flags.READONLY, BString.DEFAULT, null);

  public String getChannelType() { return getString(channelType); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractClientChannel.class);

////////////////////////////////////////////////////////////////
// Config
////////////////////////////////////////////////////////////////

  /**
   * The channel config, or null while the platform has none for this channel type.
   */
  public BChannelConfig getChannelConfig()
  {
    BChannelConfig[] configs = getChildren(BChannelConfig.class);
    return configs.length == 0 ? null : configs[0];
  }

  /**
   * The platform whose message handlers the channel uses: its config's.
   */
  public String getPlatformType()
  {
    BChannelConfig config = getChannelConfig();
    return config == null ? "" : config.getPlatformType();
  }

  /**
   * Installs the config that the service's platform gives this channel type. A config of that type
   * already here is kept with its settings; one of another type is replaced, and removed when the
   * platform has none.
   */
  public void updateChannelConfig()
  {
    Optional<BChannelConfig> made = getConnectionService()
      .flatMap(ccs -> ccs.getChannelConfigFactory(ccs.getPlatformType()))
      .flatMap(factory -> factory.makeChannelConfig(getChannelType()));
    BChannelConfig current = getChannelConfig();
    if (current != null && made.isPresent() && current.getType() == made.get().getType())
    {
      return;
    }
    if (current != null)
    {
      remove(current);
    }
    made.ifPresent(config -> add(CHANNEL_CONFIG, config));
    log.fine(() -> String.format("Channel %s config is now %s", getChannelType(), made.orElse(null)));
  }

  /**
   * Collects, each ended by ';', why the channel cannot send: no service, not operational, no
   * config, or what the config's validation reports. A non-empty result begins with the prefix.
   */
  protected StringBuilder checkChannelConfigCommon(String prefix)
  {
    StringBuilder err = new StringBuilder();
    if (!getConnectionService().isPresent())
    {
      err.append(CloudLinkConstants.NO_CONNECTION_SERVICE).append(';');
    }
    if (!isOperational())
    {
      err.append("Channel is not operational").append(';');
    }
    BChannelConfig config = getChannelConfig();
    if (config == null)
    {
      err.append("No channel config for platform ").append(getConnectionService().map(BCloudConnectionService::getPlatformType).orElse("")).append(';');
    }
    else
    {
      config.validateConfiguration(prefix, err);
    }
    if (err.length() > 0)
    {
      err.insert(0, prefix + ": ");
    }
    return err;
  }

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  /**
   * Not operational while the connection service is in fatal fault (e.g. its licence is refused).
   */
  @Override
  public boolean isOperational()
  {
    return super.isOperational() && !getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(false);
  }

  /**
   * Only a channels folder holds channels.
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BClientChannelsFolder;
  }

  /**
   * The nearest cloud connection service above this channel.
   */
  public Optional<BCloudConnectionService> getConnectionService()
  {
    for (BComplex parent = getParent(); parent != null; parent = parent.getParent())
    {
      if (parent instanceof BCloudConnectionService)
      {
        return Optional.of((BCloudConnectionService)parent);
      }
    }
    return Optional.empty();
  }

  /**
   * DISABLED while this channel or its service is disabled, FAULT while either is in fault; other
   * bits stay. Then the status goes on to what the channel holds.
   */
  @Override
  public void updateStatus()
  {
    BStatus parentStatus = getConnectionService().map(BAbstractService::getStatus).orElse(BStatus.ok);
    BStatus s = BStatus.make(getStatus(), BStatus.DISABLED, !getEnabled() || parentStatus.isDisabled());
    setStatus(BStatus.make(s, BStatus.FAULT, isFatalFault() || parentStatus.isFault()));
    propagateStatus();
  }

  /**
   * Hands the channel's status on to what it holds; a channel with children that follow its status
   * overrides this.
   */
  protected void propagateStatus() {}

  /**
   * A channel shows its service's status when it starts; one added without a config gets its
   * platform's config.
   */
  @Override
  public void started()
    throws Exception
  {
    super.started();
    updateStatus();
    if (getChannelConfig() == null)
    {
      updateChannelConfig();
    }
    fwStarted();
  }

  @Override
  public void descendantsStarted()
    throws Exception
  {
    super.descendantsStarted();
    fwDescendantsStarted();
  }

  @Override
  public void stopped()
    throws Exception
  {
    fwStopped();
    super.stopped();
  }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning())
    {
      fwChanged(p);
    }
  }

  /**
   * Called when the channel starts.
   */
  protected void fwStarted() {}

  /**
   * Called when the channel and everything under it have started.
   */
  protected void fwDescendantsStarted() {}

  /**
   * Called when the channel stops.
   */
  protected void fwStopped() {}

  /**
   * Called when a property of the running channel changes.
   */
  protected void fwChanged(Property p) {}

  protected static final Lexicon lex = Lexicon.make("cloudLink");

  private static final String CHANNEL_CONFIG = "channelConfig";
  private static final Logger log = Logger.getLogger("cloudLink.channel");
}
