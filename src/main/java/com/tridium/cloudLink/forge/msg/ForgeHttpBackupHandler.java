package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.msg.IBackupHandler;
import com.tridium.cloudLink.msg.IMessageHandler;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.util.ProtectedFileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.SlotPath;

/**
 * Base of the backup requests to the platform's backup service, on the federated identity host,
 * sent with the device certificate of the channel's federated identity authenticator.
 */
public abstract class ForgeHttpBackupHandler<R> implements IMessageHandler<R>
{
  protected ForgeHttpBackupHandler(BChannelConfig channelConfig, String operationId)
  {
    config = channelConfig;
    BAbstractClientAuthenticator authenticator = config.getAuthenticator(operationId);
    host = ((BFederatedIdentityAuthenticator)authenticator).getRegistrationHost();
    authenticator.addMessageHandlerProperties(config.getTransport(operationId), null, headers);
    certAlias = (String)headers.remove("cert-alias");
    systemId = authenticator.getSystemId();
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
   * The station backup the channel's backup handler writes and its end handler uploads, named by
   * the system id of the channel's authenticator.
   */
  static File getBackupFile(BChannelConfig config) throws IOException
  {
    ProtectedFileUtil.getOrCreateProtectedFolder(BACKUP_FOLDER);
    String systemId = config.getAuthenticator(IBackupHandler.getOperationId()).getSystemId();
    return ProtectedFileUtil.makeProtectedFile(BACKUP_FOLDER + File.separator + SlotPath.escape(systemId) + "_backup.zip");
  }

  private static final String BACKUP_PATH = "/api/v1/backup";
  private static final String BACKUP_FOLDER = "cloudLinkBackup";

  protected final BChannelConfig config;
  protected final String systemId;
  private final String host;
  private final String certAlias;
  private final Map<String, Object> headers = new HashMap<>();
}
