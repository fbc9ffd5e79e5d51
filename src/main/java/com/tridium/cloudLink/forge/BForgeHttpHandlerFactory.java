/*
 * Supplies the CloudLink handler-factory base with the Forge platform's HTTP transport setup: the
 * platform and transport identifiers, a message-key extractor, a message logger, and the mapping
 * from messaging interfaces to handler classes. registerHandlers fills the inherited
 * messageHandlerTypes map, with one class for each interface. The key extractor and the
 * correlation-id extractor are the same object, and it rejects every message. The logger records a
 * response's status code and every message's headers, never the payload, and only when FINEST is
 * enabled on the shared logger.
 */
package com.tridium.cloudLink.forge;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.azure.msg.AzureGetSasUrlHandler;
import com.tridium.cloudLink.azure.msg.AzureUpdateFileUploadStatusHandler;
import com.tridium.cloudLink.forge.msg.ForgeFileBackupHandler;
import com.tridium.cloudLink.forge.msg.ForgeFileSendHistoriesBulkHandler;
import com.tridium.cloudLink.forge.msg.ForgeFileSendModelCloseHandler;
import com.tridium.cloudLink.forge.msg.ForgeFileSendModelEntitiesHandler;
import com.tridium.cloudLink.forge.msg.ForgeHttpEndBackupHandler;
import com.tridium.cloudLink.forge.msg.ForgeHttpGetHistoriesHandler;
import com.tridium.cloudLink.forge.msg.ForgeHttpStartBackupHandler;
import com.tridium.cloudLink.forge.util.Utils;
import com.tridium.cloudLink.msg.IBackupHandler;
import com.tridium.cloudLink.msg.IEndBackupHandler;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.msg.IGetHistoriesHandler;
import com.tridium.cloudLink.msg.ISendBulkHistoriesHandler;
import com.tridium.cloudLink.msg.ISendModelCloseHandler;
import com.tridium.cloudLink.msg.ISendModelEntitiesHandler;
import com.tridium.cloudLink.msg.IStartBackupHandler;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.IGetMessageKey;
import com.tridium.cloudLink.transport.IMessage;

import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Produces handlers for HTTP CloudLink handling
 */
@NiagaraType
public class BForgeHttpHandlerFactory
        extends BAbstractCloudLinkHandlerFactory
{

  // Type
  @Override
  public Type getType() {
    return TYPE;
  }
  
  public static final Type TYPE = Sys.loadType(BForgeHttpHandlerFactory.class);
  
  @Override
  public String getPlatformType ()
  {
    // Platform identifier "Forge", taken from ForgeConstants so every Forge class compares against
    // the same string.
    return ForgeConstants.CLOUD_LINK_FORGE_PLATFORM;
  }
  
  @Override
  public String getTransportType() {
  
    // BForgeServiceAppTokenProvider uses the same "HTTP" literal when it sends a request and when
    // it looks up the transport timeout.
    return "HTTP";
  }
  
  @SuppressWarnings("rawtypes")
  @Override
  public IGetMessageKey<? extends IMessage> getMessageKeyHandler ()
  {
    // getKey throws UnsupportedOperationException for any message, so HTTP messages get no key
    // from this factory. The suppressions cover binding the raw wildcard return to
    // HttpRequestMessage.
    return new IGetMessageKey<HttpRequestMessage>() {
      @SuppressWarnings("unchecked")
      @Override
      public String getKey(HttpRequestMessage message) {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  public IGetMessageKey<? extends IMessage> getMessageCorrelationIdHandler() {

    // Returns the same throwing extractor, so asking for a correlation id fails in the same way.
    return getMessageKeyHandler();
  }

  @Override
  public Consumer<IMessage> getMessageLogger() {
    
    return message -> {
      
      // Returns before building any string unless FINEST is enabled, so the lambda costs only one
      // level check at normal log levels.
      if (!log.isLoggable(Level.FINEST))
      {
        return;
      }
      
      StringBuilder logMessageBldr = new StringBuilder();
      logMessageBldr.append("Received HTTP message, ");
  
      // Only responses carry a status code, and requests skip this part. A response with status
      // 200 logs "Received HTTP message, status code: 200, headers: " followed by the header
      // string.
      if (message instanceof HttpResponseMessage) {
        logMessageBldr.append("status code: ");
        logMessageBldr.append(((HttpResponseMessage) message).getStatusCode());
        logMessageBldr.append(", ");
      }
      
      logMessageBldr.append("headers: ");
      // Headers are rendered from the message metadata by Utils.makeHeaderString, and the body is
      // never appended.
      logMessageBldr.append(Utils.makeHeaderString(message.getMetadata()));
      logMessageBldr.append("payload not logged");
      log.finest(logMessageBldr.toString());
    };
  }


  /**
   * Maps each messaging interface to the class that implements it here. The start and end of a
   * file upload go to the Azure handlers, and the rest go to the Forge handlers, the backup ones included.
   */
  @Override
  protected void registerHandlers()
  {
    // Each interface key holds one implementation class, so a second put with the same key would
    // replace the earlier mapping.
    messageHandlerTypes.put(IGetHistoriesHandler.class,         ForgeHttpGetHistoriesHandler.class);
    messageHandlerTypes.put(IEndFileUploadHandler.class,        AzureUpdateFileUploadStatusHandler.class);
    messageHandlerTypes.put(ISendBulkHistoriesHandler.class,    ForgeFileSendHistoriesBulkHandler.class);
    messageHandlerTypes.put(ISendModelCloseHandler.class,       ForgeFileSendModelCloseHandler.class);
    messageHandlerTypes.put(ISendModelEntitiesHandler.class,    ForgeFileSendModelEntitiesHandler.class);
    messageHandlerTypes.put(IStartFileUploadHandler.class,      AzureGetSasUrlHandler.class);
    messageHandlerTypes.put(IStartBackupHandler.class,          ForgeHttpStartBackupHandler.class);
    messageHandlerTypes.put(IBackupHandler.class,               ForgeFileBackupHandler.class);
    messageHandlerTypes.put(IEndBackupHandler.class,            ForgeHttpEndBackupHandler.class);
  }

  /**
   * Used only by the lambda from getMessageLogger, whose FINEST check reads this logger's level.
   */
  protected static final Logger log = Logger.getLogger("cloudLink.forge.msg");
}
