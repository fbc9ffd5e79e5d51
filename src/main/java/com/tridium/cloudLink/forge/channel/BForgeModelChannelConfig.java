package com.tridium.cloudLink.forge.channel;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BAbstractModelChannelConfig;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.file.IUploadChannelConfig;
import com.tridium.cloudLink.forge.auth.BAbstractForgeAuthenticator;
import com.tridium.cloudLink.forge.model.BModelIdSourceState;
import com.tridium.cloudLink.forge.util.CloudLinkForgeTagUtil;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.msg.ISendModelCloseHandler;
import com.tridium.cloudLink.msg.ISendModelEntitiesHandler;
import com.tridium.cloudLink.msg.ISendModelOpenHandler;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.job.BJob;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BForgeModelChannelConfig
 *
 */
@NiagaraType
@NiagaraProperty(name = "httpTransport", type = "BTransportConfig", defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_RPK, FILE_UPLOAD_DEFAULT_MESSAGE_SIZE)", flags = Flags.READONLY)
@NiagaraProperty(name = "uploadModelFiles", type = "BBoolean", defaultValue = "BBoolean.TRUE")
@NiagaraProperty(name = "deleteModelFiles", type = "BBoolean", defaultValue = "BBoolean.TRUE")
@NiagaraProperty(name = "pointIdSource", type = "BModelIdSourceState", defaultValue = "BModelIdSourceState.DEFAULT", flags = Flags.HIDDEN)
@NiagaraProperty(name = "exportId", type = "BInteger", defaultValue = "BInteger.DEFAULT", flags = Flags.HIDDEN)
@NiagaraProperty(name = "connectionInfoName", type = "BString", defaultValue = "BString.make(IOT_HUB_2_SERVICE)", flags = Flags.HIDDEN | Flags.READONLY)
public class BForgeModelChannelConfig
  extends BAbstractModelChannelConfig
  implements IForgeChannelConfig, IUploadChannelConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  ////////////////////////////////////////////////////////////////
  // Property "httpTransport"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code httpTransport} property.
   * HTTP transport configuration information.
   * @see #getHttpTransport
   * @see #setHttpTransport
   */
  public static final Property httpTransport = newProperty(Flags.READONLY, new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_RPK, FILE_UPLOAD_DEFAULT_MESSAGE_SIZE), null);

  /** Get the {@code httpTransport} property. */
  public BTransportConfig getHttpTransport() { return (BTransportConfig)get(httpTransport); }

  /** Set the {@code httpTransport} property. */
  public void setHttpTransport(BTransportConfig v) { set(httpTransport, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "uploadModelFiles"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code uploadModelFiles} property.
   * A flag to indicate whether to upload model files to the cloud
   * @see #getUploadModelFiles
   * @see #setUploadModelFiles
   */
  public static final Property uploadModelFiles = newProperty(0, BBoolean.TRUE.as(BBoolean.class).getBoolean(), null);

  /** Get the {@code uploadModelFiles} property. */
  public boolean getUploadModelFiles() { return getBoolean(uploadModelFiles); }

  /** Set the {@code uploadModelFiles} property. */
  public void setUploadModelFiles(boolean v) { setBoolean(uploadModelFiles, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "deleteModelFiles"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code deleteModelFiles} property.
   * A flag to indicate whether to delete model files from the
   * station after upload
   * @see #getDeleteModelFiles
   * @see #setDeleteModelFiles
   */
  public static final Property deleteModelFiles = newProperty(0, BBoolean.TRUE.as(BBoolean.class).getBoolean(), null);

  /** Get the {@code deleteModelFiles} property. */
  public boolean getDeleteModelFiles() { return getBoolean(deleteModelFiles); }

  /** Set the {@code deleteModelFiles} property. */
  public void setDeleteModelFiles(boolean v) { setBoolean(deleteModelFiles, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "pointIdSource"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code pointIdSource} property.
   * The source of cloud IDs for model points
   * @see #getPointIdSource
   * @see #setPointIdSource
   */
  public static final Property pointIdSource = newProperty(Flags.HIDDEN, BModelIdSourceState.DEFAULT, null);

  /** Get the {@code pointIdSource} property. */
  public BModelIdSourceState getPointIdSource() { return (BModelIdSourceState)get(pointIdSource); }

  /** Set the {@code pointIdSource} property. */
  public void setPointIdSource(BModelIdSourceState v) { set(pointIdSource, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "exportId"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code exportId} property.
   * ExportId for tracking model updates
   * @see #getExportId
   * @see #setExportId
   */
  public static final Property exportId = newProperty(Flags.HIDDEN, BInteger.DEFAULT.as(BInteger.class).getInt(), null);

  /** Get the {@code exportId} property. */
  public int getExportId() { return getInt(exportId); }

  /** Set the {@code exportId} property. */
  public void setExportId(int v) { setInt(exportId, v, null); }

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

    public static final Type TYPE = Sys.loadType(BForgeModelChannelConfig.class);

    /**
     * Fixed label, not read from the transport.
     */
    private static final String CHANNEL_CONFIG_STRING = "Model Channel Config: HTTP";

    /**
     * getProductName picks one of these two from the system id.
     */
    public static final String PRODUCT_TYPE_FORGE = "Forge Connect";
    public static final String PRODUCT_TYPE_NIAGARA = "Niagara Cloud Link";
    public static final String MODEL_VERSION = "1.0.0";
    /**
     * Name of an optional property looked up by getCustomerId; DEFAULT_CUSTOMER_ID is returned
     * when it is absent.
     */
    public static final String CUSTOMER_ID_PROP = "customerId";
    public static final String DEFAULT_CUSTOMER_ID = "Sample Default Customer";

////////////////////////////////////////////////////////////////
// BComponent overrides
////////////////////////////////////////////////////////////////

    @Override
    public void descendantsStarted()
      throws Exception
    {
        super.descendantsStarted();

        // This transport carries the model file uploads, so maxMessageSize gets a MIN of 1,000,000
        // added to its existing facets on every start.
        BTransportConfig httpTransportConfig = (getHttpTransport());
        BFacets httpMaxMsgSizeFacets = httpTransportConfig.getSlotFacets(BTransportConfig.maxMessageSize);
        httpTransportConfig.setFacets(BTransportConfig.maxMessageSize, BFacets.make(httpMaxMsgSizeFacets,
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

    /**
     * The operations' transports and authenticators, then the HTTP transport's authenticator type;
     * the message text is shared with the log line through INVALID_AUTH_TYPE.
     */
    @Override
    public void validateConfiguration(String prefix, StringBuilder err)
    {
        super.validateConfiguration(prefix, err);
        // verify transports are using the correct authenticators
        if (!(getAuthenticator(getHttpTransport()) instanceof BAbstractForgeAuthenticator))
        {
            log.info(() -> String.format("%s: Model channel %s", prefix, INVALID_AUTH_TYPE));
            err.append(INVALID_AUTH_TYPE).append(';');
        }
    }

    @Override
    public String getSystemGuid()
    {
        // Relies on the HTTP transport's authenticator being a BAbstractForgeAuthenticator, as do
        // getSystemType and getSystemId below.
        BAbstractForgeAuthenticator auth =
                getAuthenticator(getHttpTransport()).as(BAbstractForgeAuthenticator.class);
        return auth.getSystemGuid();
    }

    public String getSystemType()
    {
        BAbstractForgeAuthenticator auth =
                getAuthenticator(getHttpTransport()).as(BAbstractForgeAuthenticator.class);
        return auth.getSystemType();
    }

    public String getSystemId()
    {
        BAbstractForgeAuthenticator auth =
                getAuthenticator(getHttpTransport()).as(BAbstractForgeAuthenticator.class);
        return auth.getSystemId();
    }

    public String getVersion()
    {
        // The version of the running Baja framework, reported as niagaraVersion in the model
        // metadata.
        return Sys.getBajaVersion().toString();
    }

    @Override
    protected void registerOps()
    {
        // Cleared first so registering again leaves no stale entries; every model and file upload
        // operation goes over the single HTTP transport.
        operationMap.clear();
        operationMap.put(IEndFileUploadHandler.getOperationId(), getHttpTransport());
        operationMap.put(ISendModelOpenHandler.getOperationId(), getHttpTransport());
        operationMap.put(ISendModelEntitiesHandler.getOperationId(), getHttpTransport());
        operationMap.put(ISendModelCloseHandler.getOperationId(), getHttpTransport());
        operationMap.put(IStartFileUploadHandler.getOperationId(), getHttpTransport());
    }

    public CompletableFuture<Map<String, Object>> openModel(BJob job, BCloudConnectionService connectionService,
      Map<String, Object> modelProperties)
    {
        // The export id is bumped before the cloud ids are updated, so every open counts as a new
        // iteration even if that update later fails; makeModelMetadata reports it as "iteration".
        setExportId(getExportId() + 1);
        return updateDeviceCloudIds(job, connectionService, modelProperties)
          .thenCompose(r ->
          {
              // Results are merged into the caller's map in place, replacing any existing keys;
              // the same map instance is returned.
              modelProperties.putAll(r);

              // start with empty maps for ad hoc relations and tags
              modelProperties.put("adHocRelation", new HashMap<String, JSONObject>());
              modelProperties.put("adHocTag", new HashMap<String, JSONObject>());

              return CompletableFuture.completedFuture(modelProperties);
          });
    }

    public JSONObject makeModelMetadata()
    {
        // Built fresh on each call; modelTimeStamp is the current time in UTC, so two calls give
        // different stamps.
        JSONObject ctxObj = new JSONObject();
        ctxObj.put("niagaraVersion", getVersion());
        ctxObj.put("systemGuid", getSystemGuid());
        ctxObj.put("systemType", getSystemType());
        ctxObj.put("stationName", Sys.getStation().getStationName());
        // The product name depends on the system id prefix; see getProductName.
        ctxObj.put("product", getProductName(getSystemId()));
        ctxObj.put("modelTimeStamp", BAbsTime.make(System.currentTimeMillis(), BTimeZone.UTC).encodeToString());
        ctxObj.put("modelVersion", MODEL_VERSION);
        ctxObj.put("iteration", getExportId());

        return ctxObj;
    }

    public String getCustomerId()
    {
        // customerId is looked up by name at run time, so it only exists if added to this
        // component; its value is rendered with toString.
        Property p = getProperty(CUSTOMER_ID_PROP);
        if (p != null)
        {
            return get(p).toString();
        }
        return DEFAULT_CUSTOMER_ID;
    }

    @Override
    protected String getOrAddCloudId(BControlPoint ctrlPt)
    {
        // Delegates to the shared Forge tag helper so model points get the same cloud ids as the
        // other Forge channels.
        return CloudLinkForgeTagUtil.getOrAddCloudId(this, ctrlPt);
    }

    private static String getProductName(String systemId)
    {
        String product;
        // A null or empty id gives an empty product name; a case-sensitive "GUID" prefix, as in
        // "GUID1234", gives PRODUCT_TYPE_FORGE; any other id gives PRODUCT_TYPE_NIAGARA.
        if (systemId == null || systemId.isEmpty())
        {
            product = "";
        }
        else if (systemId.startsWith("GUID"))
        {
            product = PRODUCT_TYPE_FORGE;
        }
        else
        {
            product = PRODUCT_TYPE_NIAGARA;
        }
        return product;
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

    protected final static Logger log = Logger.getLogger("cloudLink.channel.model");

    /**
     * Shared text for both the log line and the error appended in validateConfiguration.
     */
    protected static final String INVALID_AUTH_TYPE = "Invalid authenticator configured";
}
