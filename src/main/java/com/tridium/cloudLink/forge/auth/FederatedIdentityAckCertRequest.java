package com.tridium.cloudLink.forge.auth;

import static com.tridium.cloudLink.forge.ForgeConstants.ACTIVITY_ID;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FederatedIdentityAckCertRequest implements IMessageBuilder
{
  /**
   * server is a host, optionally with a port, but with no scheme, because the scheme is added in
   * toMessage.
   */
  public FederatedIdentityAckCertRequest(String server, String alias)
  {
    federatedIdentityHost = server;
    certAlias = alias;
  }
 
  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // URL
    URL url;
    try
    {
      url = new URL("https://" + federatedIdentityHost + API_PATH);
    }
    catch (MalformedURLException ex)
    {
      log.log(Level.INFO, "Unable to build URL for federated identity certificate activation", (log.isLoggable(Level.FINE) ? ex : null));
      // Callers must handle a null message when the host cannot form a valid URL.
      return null;
    }
    
    // Headers
    String correlationId = UUID.randomUUID().toString();
    log.config(()-> "Sending certificate activation message with correlation " + correlationId);
    
    // isFinal is ignored. Each call creates a new correlation id, so repeated calls never share
    // one.
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, Collections.singletonMap(ACTIVITY_ID, correlationId))
      .certAlias(certAlias)
      .build();
  }
  
  private final String federatedIdentityHost;
  private final String certAlias;
  
  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
  private static final String
    API_PATH = "/certificates/bootstrap/activate"
  ;
  
}
