package com.tridium.cloudLink;

import static com.tridium.cloudLink.CloudLinkConstants.CLOUD_LINK_TAG_DICT_NAMESPACE;
import static com.tridium.cloudLink.CloudLinkConstants.CLOUD_LINK_TAG_DICT_PALETTE;
import static com.tridium.cloudLink.CloudLinkConstants.DRIVER_ID_RULE_TAG_NAME;
import static com.tridium.cloudLink.CloudLinkConstants.EBI_CLOUD_ID_RULE_SLOT_NAME_1;
import static com.tridium.cloudLink.CloudLinkConstants.EBI_CLOUD_ID_RULE_SLOT_NAME_2;
import static com.tridium.cloudLink.CloudLinkConstants.EBI_CONNECTOR_HISTORY_IMPORT_TYPESPEC;
import static com.tridium.cloudLink.CloudLinkConstants.EBI_CONNECTOR_PROXY_EXT_TYPESPEC;
import static com.tridium.cloudLink.CloudLinkConstants.EBI_HISTORY_TAG_RULE_NAME;
import static com.tridium.cloudLink.CloudLinkConstants.EBI_POINT_TAG_RULE_NAME;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.BClientAuthenticatorsFolder;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BClientChannelsFolder;
import com.tridium.cloudLink.file.BAbstractFileUploadManager;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.BTransportsFolder;
import com.tridium.cloudLink.util.BSMAExpirationMonitor;
import com.tridium.cloudLink.util.ICCSReady;
import com.tridium.cloudLink.util.LicenseLimit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagRule;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.Lexicon;

/**
 * Cloud Connection Service
 */

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "platformType",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty(
    name = "SMAExpirationMonitor",
    type = "BSMAExpirationMonitor",
    defaultValue = "new BSMAExpirationMonitor()"
  ),
  @NiagaraProperty(
    name = "authenticators",
    type = "BClientAuthenticatorsFolder",
    defaultValue = "new BClientAuthenticatorsFolder()",
    flags = 256
  ),
  @NiagaraProperty(
    name = "transports",
    type = "BTransportsFolder",
    defaultValue = "new BTransportsFolder()",
    flags = 256
  ),
  @NiagaraProperty(
    name = "channels",
    type = "BClientChannelsFolder",
    defaultValue = "new BClientChannelsFolder()",
    flags = 256
  )
})
public final class BCloudConnectionService
  extends BAbstractService
  implements BIRestrictedComponent, LicenseLimit
{

/*- BCloudConnectionService fields and properties ---------------------- -*/

  public String getPlatformType() { return getString(platformType); }
  public void setPlatformType(String v) { setString(platformType, v, null); }
  public static final Property platformType = newProperty(5, BString.DEFAULT, null);

  /**
   * Get the SMA Expiration Monitor property.
   * The SMA Expiration Monitor
   */
  public BSMAExpirationMonitor getSMAExpirationMonitor() { return (BSMAExpirationMonitor)get(SMAExpirationMonitor); }

  /**
   * Set the SMA Expiration Monitor property.
   * The SMA Expiration Monitor
   */
  public void setSMAExpirationMonitor(BSMAExpirationMonitor v) { set(SMAExpirationMonitor, v, null); }
  public static final Property SMAExpirationMonitor = newProperty(0, new BSMAExpirationMonitor(), null);

  /**
   * Get the authenticators property.
   * The list of authenticators.
   */
  public BClientAuthenticatorsFolder getAuthenticators() { return (BClientAuthenticatorsFolder)get(authenticators); }

  /**
   * Set the authenticators property.
   * The list of authenticators.
   */
  public void setAuthenticators(BClientAuthenticatorsFolder v) { set(authenticators, v, null); }
  public static final Property authenticators = newProperty(256, new BClientAuthenticatorsFolder(), null);

  /**
   * Get the transports property.
   * The list of transports.
   */
  public BTransportsFolder getTransports() { return (BTransportsFolder)get(transports); }

  /**
   * Set the transports property.
   * The list of transports.
   */
  public void setTransports(BTransportsFolder v) { set(transports, v, null); }
  public static final Property transports = newProperty(256, new BTransportsFolder(), null);

  /**
   * Get the channels property.
   * The list of channels.
   */
  public BClientChannelsFolder getChannels() { return (BClientChannelsFolder)get(channels); }

  /**
   * Set the channels property.
   * The list of channels.
   */
  public void setChannels(BClientChannelsFolder v) { set(channels, v, null); }
  public static final Property channels = newProperty(256, new BClientChannelsFolder(), null);

/*- BCloudConnectionService methods ------------------------------------ -*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudConnectionService.class);

  @Override
  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }

  @Override
  public Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "cloudLink");
  }

  // Calls super first so the base service can run its own start checks, including the fatal fault
  // test just below.
  @Override
  public void serviceStarted()
    throws Exception
  {
    super.serviceStarted();
    // Nothing below runs while in fatal fault, so neither NiagaraNetwork nor the tag dictionary is
    // touched.
    if (isFatalFault())
    {
      // Service is in fatal fault (e.g. license check failed)
      return;
    }

    // Enable surfacing tag rules on persistently fetched tags
    Type type = Sys.getType("niagaraDriver:NiagaraNetwork");
    // An exception from this lookup or the set below leaves serviceStarted at once and skips
    // initializeTagDictionary.
    BComponent niagaraNetwork = Sys.getService(type);
    niagaraNetwork.set("persistFetchedTags", BBoolean.TRUE);

    initializeTagDictionary();
  }

  /**
   * Add the Niagara Cloud Tag Dictionary if it does not already exist.
   * If ebiConnector module is loaded, add the required custom tag rules.
   */
  public static void initializeTagDictionary()
  {
    log.fine("Checking for Niagara Cloud Tag Dictionary...");
    BSmartTagDictionary ncTagDict = null;
    try
    {
      ncTagDict = CloudLinkTagUtil.getOrAddTagDictionary(CLOUD_LINK_TAG_DICT_NAMESPACE, CLOUD_LINK_TAG_DICT_PALETTE);
    }
    catch (Exception e)
    {
      // The stack trace is attached only when FINE is enabled; otherwise only the message is
      // logged.
      log.log(Level.SEVERE, TAG_DICTIONARY_INSTALL_FAILED, log.isLoggable(Level.FINE) ? e : null);
      // With no dictionary there is nothing to hold the EBI tag rules, so they are skipped too.
      return;
    }

    // The EBI rules name ebiConnector types, so they are added only when that module is loaded.
    if (CloudLinkUtils.isModuleLoaded("ebiConnector"))
    {
      addEbiTagRulesToTagDictionary(ncTagDict);
    }
  }

  @Override
  public void descendantsStarted()
    throws Exception
  {
    // Config factories are scanned here rather than in serviceStarted so types from modules
    // started with other services are found.
    super.descendantsStarted();
    // Register channel config factories after all services have loaded
    registerConfigFactories();
    // Notify providers that the connection service is ready to have providers added
    isReady = true;
    // Callbacks run in registration order. They stay in the list, so each is called again every
    // time descendants start.
    for (ICCSReady callback: startupCallbacks)
    {
      callback.onCCSReady();
    }
  }

  @Override
  public void descendantsStopped()
    throws Exception
  {
    super.descendantsStopped();
    // The maps are static, so clearing them makes the next lookup rescan the registry.
    unregisterHandlerFactories();
    unregisterConfigFactories();
  }

  @Override
  public void changed(Property property, Context context)
  {
    // While not running, for example as the station loads, a change is ignored and super.changed
    // is not called either.
    if (!isRunning())
    {
      return;
    }

    super.changed(property, context);
    // If the Platform Type is changed, update the configuration for all channels and transports
    if (property.equals(platformType))
    {
      // Channels are refreshed before transports reset inbound messaging.
      for (BAbstractClientChannel channel : getChannels().getChannels())
      {
        channel.updateChannelConfig();
      }
      for (BAbstractTransport transport : getTransports().getTransports())
      {
        // Only connected transports have inbound messaging to set up; the others are left as they
        // are.
        if (transport instanceof BAbstractConnectedTransport)
        {
          ((BAbstractConnectedTransport)transport).setupInboundMessaging();
        }
      }
    }
  }

  @Override
  public void updateStatus()
  {
    // The service's own status is updated first, then authenticators, transports and channels, in
    // that order.
    super.updateStatus();
    for (BAbstractClientAuthenticator authenticator: getAuthenticators().getAuthenticators())
    {
      authenticator.updateStatus();
    }
    for (BAbstractTransport transport: getTransports().getTransports())
    {
      transport.updateStatus();
    }
    for (BAbstractClientChannel channel: getChannels().getChannels())
    {
      channel.updateStatus();
    }
  }

  @Override
  public String getDisplayName(Slot slot, Context cx)
  {
    // Only this slot gets its name from the lexicon; every other slot uses the default display
    // name.
    if (slot.equals(SMAExpirationMonitor))
    {
      return lex.getText("smaExpirationMonitorDisplayName");
    }

    return super.getDisplayName(slot, cx);
  }

  public BAbstractClientAuthenticator getAuthenticator(String authenticatorId)
  {
    return getAuthenticators().getAuthenticator(authenticatorId);
  }

  public BAbstractTransport getTransport(String platformType, String transportType)
  {
    return getTransports().getTransport(platformType, transportType);
  }

  public BAbstractClientChannel getChannel(String channelType)
  {
    return getChannels().getChannel(channelType);
  }

  /**
   * Return the MessageHandlerFactory registered for the given platform and transport,
   * or empty if none is registered or there was an exception while looking it up
   */
  public Optional<BAbstractCloudLinkHandlerFactory> getMessageHandlerFactory(String platform, String transport)
  {
    try
    {
      // A rescan happens only while the map is empty. Once any factory is registered, factories
      // from modules started later are missed until descendantsStopped clears the map.
      if (msgFactoryMap.isEmpty())
      {
        // Look for new implementations in case the module was started after the CCS
        registerHandlerFactories();
      }
      // This key must be built the same way as factory.getKey() at registration, or the lookup
      // misses.
      String factoryConfig = BAbstractCloudLinkHandlerFactory.getKey(platform, transport);
      BAbstractCloudLinkHandlerFactory factory = msgFactoryMap.get(factoryConfig);
      log.finer("Returning message handler factory " + factory + " for configuration " + factoryConfig);
      // A missing factory comes back as empty, not null.
      return Optional.ofNullable(factory);
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, String.format("Cannot create message handler factory for platform %s, transport %s", platform, transport), e);
      return Optional.empty();
    }
  }

  /**
   * Return the MessageHandlerFactory registered for the given transport, or empty if none is
   * registered or there was an exception while looking it up. This method uses the current
   * platform type, i.e. does not need platform type to be passed.
   */
  public Optional<BAbstractCloudLinkHandlerFactory> getMessageHandlerFactory(String transport)
  {
    // Uses the platformType property as it is when called.
    return getMessageHandlerFactory(getPlatformType(), transport);
  }

  /**
   * Return the ChannelConfigFactory built from the platform type,
   * or empty if there was an exception while creating the factory
   */
  public Optional<BAbstractChannelConfigFactory> getChannelConfigFactory(String platform)
  {
    try
    {
      if (configFactoryMap.isEmpty())
      {
        // Look for new implementations in case the module was started after the CCS
        registerConfigFactories();
      }
      // An unknown platform gets the null config factory, so this returns empty only when an
      // exception is thrown.
      BAbstractChannelConfigFactory factory = configFactoryMap.getOrDefault(platform, BNullChannelConfigFactory.INSTANCE);
      log.finer("Returning channel config factory " + factory + " for configuration " + platform);
      return Optional.of(factory);
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, String.format("Cannot generate channel config factory for platform %s", platform), e);
      return Optional.empty();
    }
  }

  public Optional<FileUploader> getFileUploader(BAbstractClientChannel channel)
  {
    // This map is filled only here and is not cleared in descendantsStopped, so once filled it is
    // not rescanned.
    if (fileUploadManagerMap.isEmpty())
    {
      registerFileUploadManagers();
    }
    BAbstractFileUploadManager manager = fileUploadManagerMap.get(getPlatformType());
    if (manager == null)
    {
      return Optional.empty();
    }
    // The manager may itself return empty for this channel.
    return manager.getFileUploader(channel);
  }

  public void registerForConnectionServiceReady(ICCSReady callback)
  {
    // The callback is added before the ready check, so it also runs on every later
    // descendantsStarted. If the service is already ready, it is called at once as well.
    startupCallbacks.add(callback);
    if (isReady)
    {
      callback.onCCSReady();
    }
  }

  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // This component may only sit directly in the service container and be added by a super user.
    BIRestrictedComponent.checkParentIsServiceContainer(parent, this);
    BIRestrictedComponent.checkContextForSuperUser(this, cx);
  }

  private static void registerHandlerFactories()
  {
    try
    {
      // An exception here stops the scan, but factories already put in the map stay in it.
      TypeInfo[] factoryInfos = Sys.getRegistry().getConcreteTypes(BAbstractCloudLinkHandlerFactory.TYPE.getTypeInfo());
      for (TypeInfo factoryInfo: factoryInfos)
      {
        BAbstractCloudLinkHandlerFactory factory = (BAbstractCloudLinkHandlerFactory)factoryInfo.getInstance().as(BAbstractCloudLinkHandlerFactory.class);
        String key = factory.getKey();
        // The first factory found for a key wins. Later ones with the same key are logged and
        // skipped, so the registry's order decides which one is kept.
        if (!msgFactoryMap.containsKey(key))
        {
          msgFactoryMap.put(key, factory);
          log.finest("Added handler factory " + factory + " to CloudConnectionService handler factory map with key " + key);
        }
        else
        {
          // The message is built in a supplier, so the format runs only when WARNING is loggable.
          log.warning(()->String.format("Attempting to add factory with a key that has already been added, skipping. Existing %s, new %s", msgFactoryMap.get(key).getClass().getName(), factory.getClass().getName()));
        }
      }
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot build cloudLink message handler factory map", e);
    }
  }

  private static void unregisterHandlerFactories()
  {
    msgFactoryMap.clear();
  }

  private static void registerConfigFactories()
  {
    try
    {
      TypeInfo[] factoryInfos = Sys.getRegistry().getConcreteTypes(BAbstractChannelConfigFactory.TYPE.getTypeInfo());
      for (TypeInfo factoryInfo: factoryInfos)
      {
        BAbstractChannelConfigFactory factory = (BAbstractChannelConfigFactory)factoryInfo.getInstance().as(BAbstractChannelConfigFactory.class);
        String key = factory.getKey();
        // Unlike handler factories, a duplicate key overwrites, so the last factory found wins.
        // Rerunning this on a later start replaces the entries in place.
        configFactoryMap.put(key, factory);
        log.finest("Added config factory " + factory + " to CloudConnectionService channel config factory map with key " + key);
      }
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot build cloudLink channel config factory map", e);
    }
  }

  private static void unregisterConfigFactories()
  {
    configFactoryMap.clear();
  }

  private static void registerFileUploadManagers()
  {
    try
    {
      TypeInfo[] managerInfos = Sys.getRegistry().getConcreteTypes(BAbstractFileUploadManager.TYPE.getTypeInfo());
      for (TypeInfo managerInfo: managerInfos)
      {
        BAbstractFileUploadManager manager = (BAbstractFileUploadManager)managerInfo.getInstance().as(BAbstractFileUploadManager.class);
        String platformType = manager.getPlatformType();
        // Keyed by the manager's platform type. A duplicate platform overwrites, so the last
        // manager found wins.
        fileUploadManagerMap.put(platformType, manager);
        log.finest("Added file upload manager " + manager + " to CloudConnectionService file upload manager map with key " + platformType);
      }
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot build cloudLink file upload manager map", e);
    }
  }

  /**
   * This adds the EBI specific "Proxy Point Tag Rule" and "History Import Tag Rule" to the Niagara Cloud Tag Dictionary
   * if they are not already present.
   */
  protected static void addEbiTagRulesToTagDictionary(BSmartTagDictionary tagDictionary)
  {
    // Create the EbiConnectorProxyExt Tag Rule
    if (tagDictionary.getTagRules().get(EBI_POINT_TAG_RULE_NAME) == null)
    {
      // Rules are looked up by navigation name, so an existing rule of that name, edited or not,
      // is kept as it is.
      BTagRule rule = CloudLinkTagUtil.makeProxyPointTagRule(EBI_CONNECTOR_PROXY_EXT_TYPESPEC);
      tagDictionary.getTagRules().add(EBI_POINT_TAG_RULE_NAME, rule);
      // The rule is added to the dictionary before its tag list is filled.
      rule.getTagList().add(DRIVER_ID_RULE_TAG_NAME, CloudLinkTagUtil.createTag(".", Arrays.asList(EBI_CLOUD_ID_RULE_SLOT_NAME_1, EBI_CLOUD_ID_RULE_SLOT_NAME_2)));
    }

    // Create the EbiConnectorHistoryImport Tag Rule
    if (tagDictionary.getTagRules().get(EBI_HISTORY_TAG_RULE_NAME) == null)
    {
      // The same rule as the proxy point rule above, for the history import type, with a plain tag
      // rule instead of a proxy point rule.
      BTagRule rule = CloudLinkTagUtil.makeTagRule(EBI_CONNECTOR_HISTORY_IMPORT_TYPESPEC);
      tagDictionary.getTagRules().add(EBI_HISTORY_TAG_RULE_NAME, rule);
      rule.getTagList().add(DRIVER_ID_RULE_TAG_NAME, CloudLinkTagUtil.createTag(".", Arrays.asList(EBI_CLOUD_ID_RULE_SLOT_NAME_1, EBI_CLOUD_ID_RULE_SLOT_NAME_2)));
    }
  }

  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    super.spy(out);

    out.startProps("BCloudConnectionService");
    out.trTitle("Message Handler Factories", 2);
    // Shows only what has been scanned so far; the maps are empty before the first scan and after
    // descendantsStopped.
    for (Map.Entry<String, BAbstractCloudLinkHandlerFactory> entry: msgFactoryMap.entrySet())
    {
      out.prop(entry.getKey(), entry.getValue());
    }
    out.trTitle("Channel Config Factories", 2);
    for (Map.Entry<String, BAbstractChannelConfigFactory> entry: configFactoryMap.entrySet())
    {
      out.prop(entry.getKey(), entry.getValue());
    }
    out.prop("fatalFault", isFatalFault());
    out.endProps();
  }

/*-BCloudConnectionService fields---------------------------- -*/

  private final List<ICCSReady> startupCallbacks = new ArrayList<>();
  // Set in descendantsStarted; from then on registerForConnectionServiceReady calls new callbacks
  // at once.
  private boolean isReady = false;

  // The static maps below are shared by every instance of this service and survive a service
  // restart unless cleared.
  private static final Logger log = Logger.getLogger("cloudLink.connectionService");
  private static final Lexicon lex = Lexicon.make("cloudLink");

  /**
   * Map of MessageHandlerFactories, keyed by a combination of platform and transport
   */
  private static final Map<String, BAbstractCloudLinkHandlerFactory> msgFactoryMap = new HashMap<>();

  /**
   * Map of ChannelConfigFactories, keyed by platform
   */
  private static final Map<String, BAbstractChannelConfigFactory> configFactoryMap = new HashMap<>();

  /**
   * Map of file upload managers, keyed by platform
   */
  private static final Map<String, BAbstractFileUploadManager> fileUploadManagerMap = new HashMap<>();

  /**
   * Error message when module is unable to add Dictionary
   */
  private static final String TAG_DICTIONARY_INSTALL_FAILED = "Unable to install Niagara Cloud Dictionary. Manual installation is required.";

}
