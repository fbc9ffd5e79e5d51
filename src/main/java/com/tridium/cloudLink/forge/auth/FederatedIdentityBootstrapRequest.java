package com.tridium.cloudLink.forge.auth;

import static com.tridium.cloudLink.forge.ForgeConstants.ACTIVITY_ID;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FederatedIdentityBootstrapRequest implements IMessageBuilder
{
  public FederatedIdentityBootstrapRequest(String server, String name, String hostId)
  {
    stationName = name;
    this.hostId = hostId;
    federatedIdentityHost = server;
  }
  
  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // Payload
    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonSerializer = QuickJSONWriter.make(stringWriter);
    jsonSerializer.object();
    jsonSerializer.key(HOST_ID).value(hostId);
    // Exists is true only for a non-null, non-empty name. For example, name "" sends
    // niagaraStationExists false along with niagaraStationName "".
    jsonSerializer.key(EXISTS).value(stationName != null && !stationName.isEmpty());
    jsonSerializer.key(STATION_NAME).value(stationName);
    jsonSerializer.endObject();
    // The writer is flushed before the buffer is read, so the whole JSON object is in the body.
    stringWriter.flush();
  
    // URL
    URL url = null;
    try
    {
      url = new URL("https://" + federatedIdentityHost + API_PATH);
    }
    catch (MalformedURLException ex)
    {
      // Unlike FederatedIdentityAckCertRequest, a failure here only logs. url stays null and is
      // still passed to the builder.
      log.log(Level.INFO, "Unable to build URL for federated identity init bootstrap", (log.isLoggable(Level.FINE) ? ex : null));
    }
    
    // Headers
    String correlationId = UUID.randomUUID().toString();
    log.config(()-> "Sending init bootstrap message with correlation " + correlationId);
    // The body is the JSON text built above, and its field names come from the constants below.
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, Collections.singletonMap(ACTIVITY_ID, correlationId))
      .mimeType("application/json")
      .body(stringWriter.getBuffer().toString())
      .build();
  }
  
  private final String stationName;
  private final String hostId;
  private final String federatedIdentityHost;
  
  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
  /**
   * JSON field names of the registration payload, followed by the path that is appended to the
   * host.
   */
  private static final String
    HOST_ID    = "niagaraHostId",
    EXISTS     = "niagaraStationExists",
    STATION_NAME = "niagaraStationName",
    API_PATH = "/api/v1/deviceregistration/init"
  ;
}
