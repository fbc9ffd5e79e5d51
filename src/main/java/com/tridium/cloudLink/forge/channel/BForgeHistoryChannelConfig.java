package com.tridium.cloudLink.forge.channel;

import com.tridium.cloudLink.channel.BIHistoryChannelConfig;
import com.tridium.cloudLink.channel.BMultiTransportChannelConfig;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.file.IUploadChannelConfig;
import com.tridium.cloudLink.forge.auth.BAbstractForgeAuthenticator;
import com.tridium.cloudLink.history.BHistoryUpdateMode;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.msg.IGetHistoriesHandler;
import com.tridium.cloudLink.msg.IGetLastTimestampsHandler;
import com.tridium.cloudLink.msg.ISendBulkHistoriesHandler;
import com.tridium.cloudLink.msg.ISendHistoriesHandler;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BForgeHistoryChannelConfig
 * <p>
 * This is a multi-transport config channel that contains transport information for AMQP, HTTP, and File Upload
 *
 */
@NiagaraType
@NiagaraProperty(name = "amqpTransport", type = "BTransportConfig", defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_AMQP, AUTH_PLATFORM_TYPE_RPK)", flags = Flags.READONLY)
@NiagaraProperty(name = "httpTransport", type = "BTransportConfig", defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_FEDERATED)", flags = Flags.READONLY)
@NiagaraProperty(name = "fileTransport", type = "BTransportConfig", defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_RPK, FILE_UPLOAD_DEFAULT_MESSAGE_SIZE)", flags = Flags.READONLY)
@NiagaraProperty(name = "backfillRecordThreshold", type = "int", defaultValue = "500_000", facets = @Facet(name = "BFacets.MIN", value = "100_000"))
@NiagaraProperty(name = "backfillReconnectMinTime", type = "BRelTime", defaultValue = "BRelTime.make(6 * 60 * 60 * 1000)", facets = @Facet(name = "BFacets.MIN", value = "BRelTime.make(2 * 60 * 60 * 1000)"))
@NiagaraProperty(name = "backfillStatus", type = "BString", defaultValue = "BString.DEFAULT", flags = Flags.READONLY | Flags.TRANSIENT, facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE"))
@NiagaraProperty(name = "updateMode", type = "BHistoryUpdateMode", defaultValue = "BHistoryUpdateMode.PubSub", flags = Flags.HIDDEN | Flags.READONLY)
@NiagaraProperty(name = "cloudIdRequired", type = "BBoolean", defaultValue = "BBoolean.TRUE", flags = Flags.HIDDEN | Flags.READONLY)
@NiagaraProperty(name = "onboarding", type = "boolean", flags = Flags.READONLY, defaultValue = "true")
@NiagaraProperty(name = "lastTimestampIdLimit", type = "int", defaultValue = "2000", flags = Flags.HIDDEN | Flags.READONLY, facets = {@Facet(name = "BFacets.MIN", value = "500"), @Facet(name = "BFacets.MAX", value = "13000")})
@NiagaraProperty(name = "connectionInfoName", type = "BString", defaultValue = "BString.make(IOT_HUB_2_SERVICE)", flags = Flags.HIDDEN | Flags.READONLY)
public class BForgeHistoryChannelConfig
  extends BMultiTransportChannelConfig
  implements BIHistoryChannelConfig, IForgeChannelConfig, IUploadChannelConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  ////////////////////////////////////////////////////////////////
  // Property "amqpTransport"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code amqpTransport} property.
   * AMQP transport configuration information.
   * @see #getAmqpTransport
   * @see #setAmqpTransport
   */
  public static final Property amqpTransport = newProperty(Flags.READONLY, new BTransportConfig(CLOUD_LINK_TRANSPORT_AMQP, AUTH_PLATFORM_TYPE_RPK), null);

  /** Get the {@code amqpTransport} property. */
  public BTransportConfig getAmqpTransport() { return (BTransportConfig)get(amqpTransport); }

  /** Set the {@code amqpTransport} property. */
  public void setAmqpTransport(BTransportConfig v) { set(amqpTransport, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "httpTransport"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code httpTransport} property.
   * HTTP transport configuration information.
   * @see #getHttpTransport
   * @see #setHttpTransport
   */
  public static final Property httpTransport = newProperty(Flags.READONLY, new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_FEDERATED), null);

  /** Get the {@code httpTransport} property. */
  public BTransportConfig getHttpTransport() { return (BTransportConfig)get(httpTransport); }

  /** Set the {@code httpTransport} property. */
  public void setHttpTransport(BTransportConfig v) { set(httpTransport, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "fileTransport"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code fileTransport} property.
   * File transport configuration information.
   * @see #getFileTransport
   * @see #setFileTransport
   */
  public static final Property fileTransport = newProperty(Flags.READONLY, new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_RPK, FILE_UPLOAD_DEFAULT_MESSAGE_SIZE), null);

  /** Get the {@code fileTransport} property. */
  public BTransportConfig getFileTransport() { return (BTransportConfig)get(fileTransport); }

  /** Set the {@code fileTransport} property. */
  public void setFileTransport(BTransportConfig v) { set(fileTransport, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "backfillRecordThreshold"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code backfillRecordThreshold} property.
   * Threshold in records used to determine when to
   * reconnect.
   * @see #getBackfillRecordThreshold
   * @see #setBackfillRecordThreshold
   */
  public static final Property backfillRecordThreshold = newProperty(0, 500_000, BFacets.make("min", 100_000));

  /** Get the {@code backfillRecordThreshold} property. */
  public int getBackfillRecordThreshold() { return getInt(backfillRecordThreshold); }

  /** Set the {@code backfillRecordThreshold} property. */
  public void setBackfillRecordThreshold(int v) { setInt(backfillRecordThreshold, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "backfillReconnectMinTime"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code backfillReconnectMinTime} property.
   * Minimum time between reconnect attempts for overloading.
   * @see #getBackfillReconnectMinTime
   * @see #setBackfillReconnectMinTime
   */
  public static final Property backfillReconnectMinTime = newProperty(0, BRelTime.make(6 * 60 * 60 * 1000), BFacets.make("min", BRelTime.make(2 * 60 * 60 * 1000)));

  /** Get the {@code backfillReconnectMinTime} property. */
  public BRelTime getBackfillReconnectMinTime() { return (BRelTime)get(backfillReconnectMinTime); }

  /** Set the {@code backfillReconnectMinTime} property. */
  public void setBackfillReconnectMinTime(BRelTime v) { set(backfillReconnectMinTime, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "backfillStatus"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code backfillStatus} property.
   * The status of the backfill process in relation to receiving
   * history backlogs.
   * @see #getBackfillStatus
   * @see #setBackfillStatus
   */
  public static final Property backfillStatus = newProperty(Flags.READONLY | Flags.TRANSIENT, BString.DEFAULT, BFacets.make("multiLine", BBoolean.TRUE));

  /** Get the {@code backfillStatus} property. */
  public String getBackfillStatus() { return getString(backfillStatus); }

  /** Set the {@code backfillStatus} property. */
  public void setBackfillStatus(String v) { setString(backfillStatus, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "updateMode"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code updateMode} property.
   * Set the default update mode for a history.
   * @see #getUpdateMode
   * @see #setUpdateMode
   */
  public static final Property updateMode = newProperty(Flags.HIDDEN | Flags.READONLY, BHistoryUpdateMode.PubSub, null);

  /** Get the {@code updateMode} property. */
  public BHistoryUpdateMode getUpdateMode() { return (BHistoryUpdateMode)get(updateMode); }

  /** Set the {@code updateMode} property. */
  public void setUpdateMode(BHistoryUpdateMode v) { set(updateMode, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "cloudIdRequired"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code cloudIdRequired} property.
   * Tags require a Cloud Id.
   * @see #getCloudIdRequired
   * @see #setCloudIdRequired
   */
  public static final Property cloudIdRequired = newProperty(Flags.HIDDEN | Flags.READONLY, BBoolean.TRUE.as(BBoolean.class).getBoolean(), null);

  /** Get the {@code cloudIdRequired} property. */
  public boolean getCloudIdRequired() { return getBoolean(cloudIdRequired); }

  /** Set the {@code cloudIdRequired} property. */
  public void setCloudIdRequired(boolean v) { setBoolean(cloudIdRequired, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "onboarding"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code onboarding} property.
   * Enables onboarding service for discovering the Iot Hub
   * Connection info
   * @see #getOnboarding
   * @see #setOnboarding
   */
  public static final Property onboarding = newProperty(Flags.READONLY, true, null);

  /** Get the {@code onboarding} property. */
  public boolean getOnboarding() { return getBoolean(onboarding); }

  /** Set the {@code onboarding} property. */
  public void setOnboarding(boolean v) { setBoolean(onboarding, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "lastTimestampIdLimit"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code lastTimestampIdLimit} property.
   * Limit on ids sent in the last timestamp pagehandler
   * @see #getLastTimestampIdLimit
   * @see #setLastTimestampIdLimit
   */
  public static final Property lastTimestampIdLimit = newProperty(Flags.HIDDEN | Flags.READONLY, 2000, BFacets.make(BFacets.make("min", 500), BFacets.make("max", 13000)));

  /** Get the {@code lastTimestampIdLimit} property. */
  public int getLastTimestampIdLimit() { return getInt(lastTimestampIdLimit); }

  /** Set the {@code lastTimestampIdLimit} property. */
  public void setLastTimestampIdLimit(int v) { setInt(lastTimestampIdLimit, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "connectionInfoName"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code connectionInfoName} property.
   * The name of the connection info as in the key vault
   * @see #getConnectionInfoName
   * @see #setConnectionInfoName
   */
  public static final Property connectionInfoName = newProperty(Flags.HIDDEN | Flags.READONLY, BString.make("IoTHub2"), null);

  /** Get the {@code connectionInfoName} property. */
  @Override
  public String getConnectionInfoName() { return getString(connectionInfoName); }

  /** Set the {@code connectionInfoName} property. */
  public void setConnectionInfoName(String v) { setString(connectionInfoName, v, null); }

  @Override
  public Type getType() { return TYPE; }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BForgeHistoryChannelConfig.class);

    // Fixed label, not derived from the transports this config holds.
    private static final String CHANNEL_CONFIG_STRING = "History Channel Config: AMQP/HTTP";

////////////////////////////////////////////////////////////////
// BComponent overrides
////////////////////////////////////////////////////////////////
  @Override
  public void descendantsStarted()
    throws Exception
  {
    // The base start-up runs first; the message-size facets below are then rebuilt from the
    // transports' current facets on every start.
    super.descendantsStarted();

    BTransportConfig amqpTransportConfig = getAmqpTransport();
    // BFacets.make(existing, extra) keeps the other facets of maxMessageSize and sets MAX to
    // 2,000,000 for the AMQP transport only.
    BFacets amqpMaxMsgSizeFacets = amqpTransportConfig.getSlotFacets(BTransportConfig.maxMessageSize);
    amqpTransportConfig.setFacets(BTransportConfig.maxMessageSize, BFacets.make(amqpMaxMsgSizeFacets,
      BFacets.make(BFacets.MAX, BInteger.make(2000000))));

    // The file transport keeps its existing facets and gets a MIN of 1,000,000 on maxMessageSize,
    // so file upload messages are not offered below that size.
    BTransportConfig fileTransport = getFileTransport();
    BFacets fileMaxMsgSizeFacets = fileTransport.getSlotFacets(BTransportConfig.maxMessageSize);
    fileTransport.setFacets(BTransportConfig.maxMessageSize, BFacets.make(fileMaxMsgSizeFacets,
      BFacets.make(BFacets.MIN, BInteger.make(1000000))));
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

    @Override
    public String getPlatformType()
    {
        // Must match the key returned by BForgeChannelConfigFactory.getPlatformType.
        return "Forge";
    }

    @Override
    public void validateConfiguration(String prefix, StringBuilder err)
    {
        // Base errors are appended first; each error here is added to the same buffer and ended
        // with ';', so several failures accumulate in one string.
        super.validateConfiguration(prefix, err);

        // verify transports are using the correct authenticators
        if (!(getAuthenticator(getAmqpTransport()) instanceof BAbstractForgeAuthenticator))
        {
            // The problem is both logged and returned through err; only the AMQP transport's
            // authenticator is checked here.
            log.info(() -> String.format("%s: Point channel %s", prefix, "Invalid authenticator configured"));
            err.append("Invalid authenticator configured").append(';');
        }
    }

    @Override
    public String getSystemGuid()
    {
        // Relies on the AMQP transport's authenticator being a BAbstractForgeAuthenticator, the
        // condition validateConfiguration reports on.
        BAbstractForgeAuthenticator auth =
                getAuthenticator(getAmqpTransport()).as(BAbstractForgeAuthenticator.class);
        return auth.getSystemGuid();
    }

    public String getSystemId()
    {
        // Uses the base authenticator API with no cast, so this works whatever authenticator type
        // is configured.
        return getAuthenticator(getAmqpTransport()).getSystemId();
    }

    @Override
    protected void registerOps()
    {
        // Cleared first so registering again leaves no stale entries; each operation id maps to
        // exactly one transport. Last timestamps and single history sends go over AMQP, history
        // reads over HTTP, and bulk sends plus file upload start and end over the file transport.
        operationMap.clear();
        operationMap.put(IEndFileUploadHandler.getOperationId(), getFileTransport());
        operationMap.put(IGetLastTimestampsHandler.getOperationId(), getAmqpTransport());
        operationMap.put(IGetHistoriesHandler.getOperationId(), getHttpTransport());
        operationMap.put(ISendHistoriesHandler.getOperationId(), getAmqpTransport());
        operationMap.put(ISendBulkHistoriesHandler.getOperationId(), getFileTransport());
        operationMap.put(IStartFileUploadHandler.getOperationId(), getFileTransport());
    }

    @Override
    public Map<String, Object> getRequestProps(String operation)
    {
        // A new map per call, so callers can change the result without affecting other requests.
        Map<String, Object> props = new HashMap<>();
        // The authenticator fills props with this code's own permissions rather than those of
        // whatever code called getRequestProps.
        AccessController.doPrivileged((PrivilegedAction<Void>) () ->
        {
            getAuthenticator(operation).addMessageHandlerProperties(getTransport(operation), null,  props);
            return null;
        });

        // generate the correlationId
        String correlationId = UUID.randomUUID().toString();
        // Logged only at FINE so requests can be traced without noise at normal levels.
        log.fine(() -> "CorrelationId: " + correlationId);
        props.put("X-Correlation-Id", correlationId);

        return props;
    }

////////////////////////////////////////////////////////////////
// NiagaraObject overrides
////////////////////////////////////////////////////////////////
    @Override
    public String toString(Context cx)
    {
        return CHANNEL_CONFIG_STRING;
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    private final static Logger log = Logger.getLogger("cloudLink.channel.history");
}
