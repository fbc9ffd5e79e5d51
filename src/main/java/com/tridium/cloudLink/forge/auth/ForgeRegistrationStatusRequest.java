/*
 * Builds the registration status query as a JSON POST whose only field is the RPK system id. It
 * reuses ForgeRegistrationRequest.makeMessage, so the URL, certificate alias and activity id are
 * handled as for registration.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;

/**
 * Builds the POST, authenticated with the federated identity certificate, that asks how the IoT
 * Hub registration of the RPK system stands.
 */
public class ForgeRegistrationStatusRequest implements IMessageBuilder
{
  public ForgeRegistrationStatusRequest(String server, String rpkSystemId, String certAlias)
  {
    this.server = server;
    this.rpkSystemId = rpkSystemId;
    this.certAlias = certAlias;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    StringWriter sw = new StringWriter();
    JSONWriter writer = QuickJSONWriter.make(sw);
    writer.object().key("SystemId").value(rpkSystemId).endObject();
    // Returns null, like registration, when the server and path do not form a valid URL.
    return ForgeRegistrationRequest.makeMessage(server, API_PATH, certAlias, sw.toString());
  }

  private final String server;
  private final String rpkSystemId;
  private final String certAlias;

  private static final String API_PATH = "/api/v1/iothub/registration/status";
}
