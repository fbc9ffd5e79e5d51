/*
 * Holds the string, number and Id constants shared across cloudLink: the nc tag dictionary
 * namespace and the tag names built from it, the EBI tag rule names and typespecs, and the names
 * of transports, channels, operations, MIME types, headers and JWT claims. The tag constants build
 * on one another: each full tag joins the namespace, a colon and a short name, and is then parsed
 * into an Id. In the shown code, BCloudConnectionService uses the namespace, palette and EBI
 * constants when it sets up the Niagara Cloud tag dictionary.
 */
package com.tridium.cloudLink;

import com.tridium.util.EscUtil;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.baja.registry.TypeInfo;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Id;
import javax.baja.util.BTypeSpec;

/**
 * CloudLinkConstants contains commonly used CloudLink constants
 */
public final class CloudLinkConstants
{
  private CloudLinkConstants()
  {
    // Private constructor to prevent creation of this Utility class
  }

  /**
   * This is a function that can be used to generate a cloudId
   */
  public static final Function<BIEntity, String> CLOUD_ID_FUNCTION = e -> UUID.randomUUID().toString();

  /**
   * ENTITY TAG CONSTANTS
   */

  public static final String CLOUD_LINK_TAG_DICT_NAMESPACE = "nc";
  /**
   * Passed together with the nc namespace to CloudLinkTagUtil.getOrAddTagDictionary by
   * BCloudConnectionService.initializeTagDictionary, which uses it when the dictionary is not
   * already in the station.
   */
  public static final String CLOUD_LINK_TAG_DICT_PALETTE = "module://cloudLink/module.palette|slot:/Tag$20Dictionary/Niagara$20Cloud";

  // Cloud ID Tag name
  public static final String CLOUD_ID_TAG_NAME = "cloudId";
  // Cloud ID Tag (nc:cloudId)
  public static final String CLOUD_ID_TAG = CLOUD_LINK_TAG_DICT_NAMESPACE + ":" + CLOUD_ID_TAG_NAME;
  // Cloud ID Tag parsed as an Id
  public static final Id CLOUD_ID = Id.newId(CLOUD_ID_TAG);
  // Cloud ID Tag (escaped)
  public static final String ESCAPED_CLOUD_ID_TAG = EscUtil.slot.escape(CLOUD_ID_TAG);

  // Use this Tag to exclude any entity from being sent to the cloud
  public static final String EXCLUDED_TAG = CLOUD_LINK_TAG_DICT_NAMESPACE + ":excluded";
  /**
   * Parsed from "nc:excluded" once, when the class loads, so callers can reuse the Id and need not
   * parse the string on each lookup.
   */
  public static final Id EXCLUDED_TAG_ID = Id.newId(EXCLUDED_TAG);

  // Data Type Tag
  public static final String DATA_TYPE_TAG_NAME = "dataType";
  /**
   * Joined as namespace, colon and short name, giving "nc:dataType".
   */
  public static final String DATA_TYPE_TAG = CLOUD_LINK_TAG_DICT_NAMESPACE + ":" + DATA_TYPE_TAG_NAME;
  /**
   * Id form of DATA_TYPE_TAG, built once in the same way as CLOUD_ID and EXCLUDED_TAG_ID.
   */
  public static final Id DATA_TYPE_ID = Id.newId(DATA_TYPE_TAG);

  // Data Types
  public static final String DATA_TYPE_NUMERIC = "numeric";
  /**
   * Plain lower-case values, listed together with DATA_TYPE_NUMERIC, DATA_TYPE_ENUM,
   * DATA_TYPE_STRING and DATA_TYPE_OTHER.
   */
  public static final String DATA_TYPE_BOOLEAN = "boolean";
  public static final String DATA_TYPE_ENUM = "enum";
  public static final String DATA_TYPE_STRING = "string";
  public static final String DATA_TYPE_OTHER = "other";

  // Proxy Point Tag Rule: Driver Point ID Rule Tag
  public static final String DRIVER_ID_RULE_TAG_NAME = "driverPointId"; // Tag name

  // EBI Tag Rules
  public static final String EBI_POINT_TAG_RULE_NAME = "EBI$20Proxy$20Point$20Tags"; // Navigation Name for the EBI Proxy Point Tag Rule
  /**
   * The $20 sequences stay in escaped slot-name form, because this value is both the name looked
   * up in getTagRules() and the name the rule is added under. A rule that already exists under
   * this name is never added a second time.
   */
  public static final String EBI_HISTORY_TAG_RULE_NAME = "EBI$20History$20Import$20Tags"; // Navigation Name for the EBI History Import Tag Rule
  /**
   * Type that the EBI point rule matches; addEbiTagRulesToTagDictionary passes it to
   * makeProxyPointTagRule, while the history typespec below goes to makeTagRule instead.
   */
  public static final String EBI_CONNECTOR_PROXY_EXT_TYPESPEC = "ebiConnector:EbiConnectorProxyExt"; // Typespec for the point proxy ext
  /**
   * Both EBI rules add a driverPointId tag that CloudLinkTagUtil.createTag builds from "." and the
   * list of this slot name followed by EBI_CLOUD_ID_RULE_SLOT_NAME_2, in that order.
   */
  public static final String EBI_CLOUD_ID_RULE_SLOT_NAME_1 = "tagName";
  public static final String EBI_CLOUD_ID_RULE_SLOT_NAME_2 = "parameterName";
  public static final String EBI_CONNECTOR_HISTORY_IMPORT_TYPESPEC = "ebiConnector:EbiConnectorStandardHistoryImport"; // Typespec for the History Import

  /**
   * TRANSPORT CONSTANTS
   */

  public static final String CLOUD_LINK_TRANSPORT_HTTP = "HTTP";
  /**
   * MQTT has two separate transport names, one for each protocol version.
   */
  public static final String CLOUD_LINK_TRANSPORT_MQTT_V3 = "MQTT3";
  public static final String CLOUD_LINK_TRANSPORT_MQTT_V5 = "MQTT5";
  public static final String CLOUD_LINK_TRANSPORT_AMQP = "AMQP";

  public static final int DEFAULT_MIN_MESSAGE_SIZE = 10_000;
  public static final int DEFAULT_MAX_MESSAGE_SIZE = 10_000_000;

  /**
   * MESSAGE TYPES
   */
  public static final String CLOUD_LINK_CHANNEL_ALARM = "Alarm";
  public static final String CLOUD_LINK_CHANNEL_BACKUP = "Backup";
  public static final String CLOUD_LINK_CHANNEL_COMMAND = "Command";
  public static final String CLOUD_LINK_CHANNEL_EVENT = "Event";
  public static final String CLOUD_LINK_CHANNEL_HEARTBEAT = "Heartbeat";
  public static final String CLOUD_LINK_CHANNEL_HISTORY = "History";
  public static final String CLOUD_LINK_CHANNEL_MESSAGING = "Messaging";
  public static final String CLOUD_LINK_CHANNEL_MODEL = "Model";
  public static final String CLOUD_LINK_CHANNEL_NULL = "Null";
  public static final String CLOUD_LINK_CHANNEL_POINT = "Point";
  /** OPERATIONS */
  public static final String OP_ALARM_SEND = "sendAlarm";
  public static final String OP_BACKUP_END = "endBackup";
  public static final String OP_BACKUP_SEND = "sendBackup";
  public static final String OP_BACKUP_START = "startBackup";
  public static final String OP_COMMAND_REGISTER = "registerCommands";
  public static final String OP_COMMAND_RESPONSE = "commandResponse";
  public static final String OP_EVENT_SEND = "sendEvent";
  public static final String OP_FILE_END_UPLOAD = "endFileUpload";
  public static final String OP_FILE_START_UPLOAD = "startFileUpload";
  public static final String OP_HEARTBEAT_SEND = "sendHeartbeat";
  public static final String OP_HISTORY_GET_TIMESTAMP = "getLastTimestamp";
  public static final String OP_HISTORY_GET_DATA = "getHistoryData";
  public static final String OP_HISTORY_SEND_DATA = "sendHistoryData";
  public static final String OP_HISTORY_SEND_BULK_DATA = "sendHistoryBulkData";
  public static final String OP_POINT_SEND = "sendPoints";
  public static final String OP_UPLOAD_MODEL_FILE = "uploadModelFile";
  public static final String OP_MODEL_OPEN_SEND = "sendOpenModel";
  public static final String OP_MODEL_CLOSE_SEND = "sendCloseModel";
  public static final String OP_MODEL_SEND = "sendModel";
  public static final String OP_MODEL_DELETE = "deleteModel";
  /** COMMAND STATUS CODES */
  public static final int COMMAND_OK = 100;
  public static final int COMMAND_DONE = 110;
  public static final int COMMAND_FAILURE = 120;
  public static final int COMMAND_TIMEOUT = 130;
  public static final int COMMAND_UNAVAILABLE = 140;

  /**
   * MIME TYPES
   */
  public static final String MIME_TYPE_APPLICATION_JSON = "application/json";
  /**
   * Content type string that names JSON carried with gzip compression.
   */
  public static final String MIME_TYPE_APPLICATION_JSON_GZIP = "application/json+gzip";
  public static final String MIME_TYPE_APPLICATION_JSON_CHARSET_UTF8 = "application/json; charset=utf-8";
  public static final String MIME_TYPE_APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded";

  /**
   * HTTP HEADERS
   */
  public static final String CONTENT_TYPE = "content-type";
  /**
   * Unlike the lower-case HTTP header names around it, this name uses mixed case.
   */
  public static final String MESSAGE_CONTENT_TYPE = "MessageContentType";
  public static final String RETRY_AFTER = "retry-after";

  /**
   * Name of the system identifier, paired with the separator on the next line.
   */
  public static final String SYSTEM_ID = "SystemId";
  /**
   * Single colon, the same character used between the namespace and the name in the nc tag strings
   * above.
   */
  public static final String NIAGARA_SYSTEM_ID_SEPARATOR = ":";

  // Authentication
  public static final String AUTH_PLATFORM_TYPE_PASSWORD = "Password";
  public static final String AUTH_PLATFORM_TYPE_TOKEN = "Token";

  /// Message properties
  public static final String KEY_PREFIX = "Cloud_";
  /**
   * Key names without KEY_PREFIX; any joining of the two happens outside this class.
   */
  public static final String CLIENT_ID = "clientId";
  public static final String HOST_NAME = "hostName";
  public static final String ID = "id";
  public static final String TOKEN = "token";

  // Exceptions
  public static final String NO_CONNECTION_SERVICE = "Unable to locate Cloud Connection Service.";
  /**
   * Message text used for exceptions, kept next to NO_CONNECTION_SERVICE so both messages read the
   * same way.
   */
  public static final String NO_HANDLER_FACTORY = "Unable to locate message handler factory.";

  // Security
  public static final String JWT_ALGORITHM = "alg";
  /**
   * Short JWT field names for issuer, audience, expiry and not-before, listed alongside the "alg"
   * header name.
   */
  public static final String JWT_ISSUER = "iss";
  public static final String JWT_AUDIENCE = "aud";
  public static final String JWT_EXPIRATION = "exp";
  public static final String JWT_NOT_BEFORE = "nbf";
  public static final String JWT_SYSTEM_TYPE = "SystemType";

  // Cloud authentication scheme and JWT claims
  public static final String CLOUD_AUTHENTICATION_SCHEME = "cloudAuthenticationScheme";
  /**
   * Custom claim names are all lower case, except custom_attributes, which also contains an
   * underscore.
   */
  public static final String JWT_CLAIMS_DEVICE_ID = "deviceid";
  public static final String JWT_CLAIMS_CLOUD_ROLES = "cloudroles";
  public static final String JWT_CLAIMS_USERNAME = "username";
  public static final String JWT_CLAIMS_CUSTOM_ATTRIBUTES = "custom_attributes";

  /**
   * Signature algorithm name in the form the standard Java Signature API expects.
   */
  public static final String ECDSA_SHA256_ALGORITHM = "SHA256withECDSA";
  public static final String ECDSA_SHA256_HSM_ALGORITHM = "SHA256WITHECDSA.NiagaraHsm";
  public static final String RSA_ALGORITHM = "RSA";

  /**
   * Zero-length array that can be shared because it has no elements that anyone could change.
   */
  public static final byte[] EMPTY_BYTES = {};

  // Misc
  public static final CompletableFuture<?>[] EMPTY_COMP_FUTURE_ARRAY = {};

  // Alarm
  public static final String ALARM_SOURCE_NAME = "CloudLink %parent.parent.parent.displayName% %parent.displayName%";

  // Niagara System History Import
  public static final TypeInfo NIAGARA_SYSTEM_HISTORY_IMPORT_TYPEINFO = BTypeSpec.make("niagaraDriver", "NiagaraSystemHistoryImport").getTypeInfo();
}
