package com.tridium.cloudLink.azure.file;

import com.tridium.cloudLink.file.IFileUploadInfo;
import com.tridium.cloudLink.forge.ForgeConstants;
import com.tridium.json.JSONObject;

/**
 * Where the IoT hub lets a file be uploaded, from its reply to the start of an upload: the blob
 * storage host, container and blob name with the SAS token that grants the upload, and the
 * correlation id the upload's notification names.
 */
public class AzureFileUploadInfo
  implements IFileUploadInfo
{
  /**
   * Reads the IoT hub's reply {correlationId, hostName, containerName, blobName, sasToken}; a reply
   * that lacks one of them is refused with a JSONException.
   */
  public AzureFileUploadInfo(JSONObject reply)
  {
    correlationId = reply.getString(ForgeConstants.CORRELATION_ID);
    hostName = reply.getString(HOST_NAME);
    containerName = reply.getString(ForgeConstants.CONTAINER_NAME);
    blobName = reply.getString(ForgeConstants.BLOB_NAME);
    sasToken = reply.getString(ForgeConstants.SAS_TOKEN);
  }

  /**
   * The blob's address with the SAS token: https://host/container/blob followed by the token, itself
   * a query string that begins with '?'.
   */
  @Override
  public String getUrl()
  {
    return "https://" + hostName + '/' + containerName + '/' + blobName + sasToken;
  }

  @Override
  public String getCorrelationId()
  {
    return correlationId;
  }

  private static final String HOST_NAME = "hostName";

  private final String correlationId;
  private final String hostName;
  private final String containerName;
  private final String blobName;
  private final String sasToken;
}
