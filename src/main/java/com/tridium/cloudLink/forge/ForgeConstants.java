/*
 * Holds the shared string keys and size limits for the Forge CloudLink code. They cover platform
 * and authenticator type names, the header and JSON field names, service names, key prefixes for
 * federated identity, and the text forms of non-finite numbers.
 */
package com.tridium.cloudLink.forge;

public final class ForgeConstants
{
  /**
   * A private constructor means the class cannot be instantiated, so it serves only as a holder
   * for constants.
   */
  private ForgeConstants() {}
  
  /**
   * ACTIVITY_ID is the header name under which both federated identity request builders send a
   * fresh random UUID.
   */
  public static final String
    CLOUD_LINK_FORGE_PLATFORM     = "Forge",
    AUTH_PLATFORM_TYPE_RPK        = "RpkAuthenticator",
    AUTH_PLATFORM_TYPE_FEDERATED  = "FederatedIdentity",
    ACTIVITY_ID                   = "x-activity-id",
    CERT_ALIAS                    = "cert-alias",
    NIAGARA_SYSTEM_ID_PREFIX      = "N4",
    GUID_SYSTEM_ID_PREFIX         = "GUID",
    FILE_UPLOAD_SERVICE           = "FileUploadService",
    IOT_HUB_SERVICE               = "IoTHub",
    IOT_HUB_2_SERVICE             = "IoTHub2",
    INVALID_AUTH_TYPE             = "Invalid authenticator configured",
    FDA_BOOTSTRAP_KEY_PREFIX      = "FedIdBootstrap_",
    FDA_ROLLING_KEY_PREFIX        = "FedId_",
    CORRELATION_ID                = "correlationId",
    CONTAINER_NAME                = "containerName",
    BLOB_NAME                     = "blobName",
    SAS_TOKEN                     = "sasToken",
    IS_SUCCESS                    = "isSuccess",
    STATUS_CODE                   = "statusCode",
    STATUS_DESCRIPTION            = "statusDescription",
    POSITIVE_INFINITY             = "Infinity",
    NEGATIVE_INFINITY             = "-Infinity",
    NAN                           = "NaN"
  ;
  
  /**
   * 2000000 lies between FILE_UPLOAD_MIN_MESSAGE_SIZE at 1000000 and
   * FILE_UPLOAD_DEFAULT_MESSAGE_SIZE at 5000000.
   */
  public static final int IOTHUB_MAX_MESSAGE_SIZE = 2000000;

  public static final int FILE_UPLOAD_MIN_MESSAGE_SIZE = 1000000;
  public static final int FILE_UPLOAD_DEFAULT_MESSAGE_SIZE = 5000000;
}
