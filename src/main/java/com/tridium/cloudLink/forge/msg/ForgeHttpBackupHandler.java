package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.forge.channel.BForgeMonoTransportChannelConfig;
import com.tridium.cloudLink.msg.IMessageHandler;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.util.ProtectedFileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the backup requests to the platform's backup service, on the federated identity host,
 * sent with the device certificate of the channel's federated identity authenticator.
 */
public abstract class ForgeHttpBackupHandler<R> implements IMessageHandler<R>
{
  protected ForgeHttpBackupHandler(BChannelConfig channelConfig, String operationId)
  {
    config = (BForgeMonoTransportChannelConfig)channelConfig;
    BAbstractClientAuthenticator authenticator = config.getAuthenticator(operationId);
    host = ((BFederatedIdentityAuthenticator)authenticator).getRegistrationHost();
    authenticator.addMessageHandlerProperties(config.getTransport(operationId), null, headers);
    certAlias = (String)headers.remove("cert-alias");
  }

  /**
   * A request to the backup service path below /api/v1/backup.
   */
  protected HttpRequestMessage.Builder request(HttpRequestMessage.Method method, String path)
  {
    try
    {
      return new HttpRequestMessage.Builder(method, new URL("https://" + host + BACKUP_PATH + path), headers)
        .certAlias(certAlias);
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Invalid backup service host " + host, e);
    }
  }

  /**
   * The station backup the channel's backup handler writes and its end handler uploads.
   */
  static File getBackupFile(BForgeMonoTransportChannelConfig config) throws IOException
  {
    ProtectedFileUtil.getOrCreateProtectedFolder(BACKUP_FOLDER);
    return ProtectedFileUtil.makeProtectedFile(BACKUP_FOLDER + File.separator + config.getSystemGuid() + "_backup.zip");
  }

  private static final String BACKUP_PATH = "/api/v1/backup";
  private static final String BACKUP_FOLDER = "cloudLinkBackup";

  protected final BForgeMonoTransportChannelConfig config;
  private final String host;
  private final String certAlias;
  private final Map<String, Object> headers = new HashMap<>();
}
