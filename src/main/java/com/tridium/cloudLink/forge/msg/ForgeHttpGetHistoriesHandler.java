/*
 * Builds HTTP POST requests that ask the stationTelemetry egress endpoint for history records, one
 * history per request body, and turns each response into a GetHistoriesResult. The constructor
 * resolves the host and request properties, and add writes the query fields into an open JSON
 * object held in a string buffer. toMessage closes that object and builds the request, starting a
 * new buffer unless it is final. getFuture parses the response once the transport completes it.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.cloudLink.msg.IGetHistoriesHandler;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;

public class ForgeHttpGetHistoriesHandler implements IGetHistoriesHandler
{
  /**
   * The "cert-alias" entry is taken out of the request properties and passed separately to the
   * request builder as certAlias.
   */
  public ForgeHttpGetHistoriesHandler(BChannelConfig channelConfig)
  {
    config = (BForgeHistoryChannelConfig)channelConfig;
    host = ((BFederatedIdentityAuthenticator)config.getAuthenticator(IGetHistoriesHandler.getOperationId())).getRegistrationHost();
    requestProps = config.getRequestProps(IGetHistoriesHandler.getOperationId());
    certAlias = (String)requestProps.remove("cert-alias");
    initializeMessage();
  }

  /**
   * Only the first call per message writes fields; any later call leaves the body unchanged and
   * just reports its size, so each request carries a single history. The +1 counts the closing
   * brace that toMessage adds, so a 99-character buffer reports 100.
   */
  @Override
  public int add(String historyId, BAbsTime start, BAbsTime end, boolean descending,
                 int maxRecordCount, boolean requestPrevRecord, boolean requestNextRecord)
  {
    if (hasData)
      return stringWriter.getBuffer().length() + 1;

    // cloudId is sent as a one-element array, times use BAbsTime's string encoding, and descending
    // is inverted into sortAscending.
    jsonSerializer.key("cloudId").array().value(historyId).endArray();
    jsonSerializer.key("startTime").value(start.encodeToString());
    jsonSerializer.key("endTime").value(end.encodeToString());
    jsonSerializer.key("sortAscending").value(!descending);
    jsonSerializer.key("recordLimit").value(maxRecordCount);
    jsonSerializer.key("includePreRecord").value(requestPrevRecord);
    jsonSerializer.key("includePostRecord").value(requestNextRecord);

    hasData = true;
    return stringWriter.getBuffer().length() + 1;
  }

  /**
   * The response is closed after its body is read. A transport error, or a failure to read or
   * parse the body, completes channelFuture exceptionally.
   */
  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<GetHistoriesResult> channelFuture, IMessage message)
  {
    CompletableFuture<IMessageResponse> reqFuture = new CompletableFuture<>();
    reqFuture.whenComplete(
      (resp, err) ->
      {
        if (err != null)
        {
          channelFuture.completeExceptionally(err);
        }
        else
        {
          try (HttpResponseMessage response = (HttpResponseMessage)resp)
          {
            GetHistoriesResult getHistoriesResult = new ForgeHttpGetHistoriesResult(response.getBodyAsString(), config);
            channelFuture.complete(getHistoriesResult);
          }
          catch (Exception ex)
          {
            channelFuture.completeExceptionally(ex);
          }
        }
      });
    return reqFuture;
  }

  /**
   * Starts a new buffer with the root object already open and clears hasData, so the next add
   * writes its fields into a fresh body.
   */
  private void initializeMessage()
  {
    stringWriter = new StringWriter();
    jsonSerializer = QuickJSONWriter.make(stringWriter);
    jsonSerializer.object();
    hasData = false;
  }

  /**
   * endObject closes the root object opened in initializeMessage, and the body is the whole buffer
   * text.
   */
  @Override
  public IMessage toMessage(boolean isFinal)
  {
    jsonSerializer.endObject();
    stringWriter.flush();

    URL url = null;
    try
    {
      url = new URL("https://" + host + "/api/v1/egress/stationTelemetry");
    }
    catch (MalformedURLException ex)
    {
      log.log(Level.INFO, "Unable to build URL for get history data request", ex);
    }
    HttpRequestMessage msg = new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, requestProps)
                                                   .mimeType("application/json")
                                                   .body(stringWriter.getBuffer().toString())
                                                   .certAlias(certAlias)
                                                   .build();

    if (!isFinal)
      initializeMessage();
    return msg;
  }

  // region member variables / objects

  private static final Logger log = Logger.getLogger("cloudLink.channel.history");
  private final String host;
  private final String certAlias;
  private final Map<String, Object> requestProps;
  private StringWriter stringWriter;
  private JSONWriter jsonSerializer;
  private boolean hasData;
  private final BForgeHistoryChannelConfig config;

  // endregion
}
