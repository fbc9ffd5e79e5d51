/*
 * Writes the station model as a single gzip-compressed JSON "csom" file and, when the config
 * allows it, returns it as a file upload request. setProperties supplies the ad hoc tag and
 * relation maps that toMessage writes. toMessage opens the file with a metadata header, then
 * writes the ad hoc section and the tag dictionaries, closes the root object and the streams, and
 * returns a FileUploadRequest, or null when uploading is turned off. getFuture attaches a handler
 * to the future it returns; on completion the handler deletes or keeps the file according to the
 * config and completes the channel future. The writer, encoder, serializer and current file are
 * shared state that each toMessage call replaces.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.model.DefaultValueDocEncoder;
import com.tridium.cloudLink.forge.model.ModelEncoderPlugin;
import com.tridium.cloudLink.msg.ISendModelCloseHandler;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.util.ProtectedFileUtil;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.tag.TagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;

/**
 * The Model closed file handler writes the N4 model to a gzipped csom file.
 */
public class ForgeFileSendModelCloseHandler implements ISendModelCloseHandler
{
  /**
   * No file is opened here; each toMessage call creates its own.
   */
  public ForgeFileSendModelCloseHandler(BChannelConfig channelConfig)
  {
    this.config = (BForgeModelChannelConfig)channelConfig;
  }

  public IMessage toMessage(boolean isFinal)
  {
    IMessage message = null;
    try
    {
      // Opens the root object and writes the metadata key; the two sections below follow it in
      // this fixed order inside that root object.
      initializeFile();

      // encode the adhoc tags & relations
      encodeAdHocInfo();

      // encode tag dictionaries
      encodeTagDictionaries();

      // encodes the end of the csom file
      jsonSerializer.endObject();

      // Must precede building the request, because closing the gzip writer writes the trailer that
      // completes the file.
      close();

      // When uploading is disabled, the file is still written and kept, and the method returns
      // null.
      if (config.getUploadModelFiles())
      {
        log.finer("Uploading the csom file to Niagara Cloud.");
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put(FILE_TYPE, N4_CSOM);
        metadata.put(MIME_TYPE, "application/json+gzip");
        metadata.put(VERSION, VERSION_VALUE);
        message = new FileUploadRequest(currentFile.getAbsolutePath(), metadata);
      }
    }
    catch(Exception ex)
    {
      // Releases the file handle on failure; a close error is attached as suppressed, so the
      // original cause stays the one rethrown.
      try
      {
        close();
      }
      catch (IOException closeEx)
      {
        ex.addSuppressed(closeEx);
      }
      String msg = "Unable to complete the model csom file processing.";
      log.log(Level.WARNING, msg, log.isLoggable(Level.FINE) ? ex : null);
      throw new RuntimeException(msg, ex);
    }
    return message;
  }

  /**
   * Encode the n4 tag dictionaries as JSON.
   *
   * @throws IOException
   */
  private void encodeTagDictionaries() throws IOException
  {
    // start the tags dictionary property
    jsonSerializer.key(TAG_DICTIONARY).object();

    // encode all the standard and custom tag dictionaries
    BTagDictionaryService tagDictionaryService = (BTagDictionaryService)Sys.getService(BTagDictionaryService.TYPE);
    for (TagDictionary tagDictionary : tagDictionaryService.getTagDictionaries())
    {
      // Each dictionary becomes a key under tagDictionaries, named by its display name with a null
      // context; a dictionary that is not a BValue fails the cast.
      String displayName = tagDictionary.getDisplayName(null);
      jsonSerializer.key(displayName);
      encoder.encode(displayName, (BValue)tagDictionary, Integer.MAX_VALUE);
    }

    // end the tags dictionary property
    jsonSerializer.endObject();
  }

  /**
   * Close this upload file stream and release any system resources associated with it.
   */
  public void close() throws IOException
  {
    // Java closes the resources in reverse order, so the writer (which finishes the gzip stream)
    // closes before the encoder, and null resources are skipped. Both fields are cleared first, so
    // a repeated close does nothing.
    try (DefaultValueDocEncoder closingEncoder = encoder;
         OutputStreamWriter closingWriter = writer)
    {
      writer = null;
      encoder = null;
      if (closingWriter != null)
      {
        closingWriter.flush();
      }
    }
  }

  /**
   * Create a new CSOM File.
   */
  protected void initializeFile()
  {
    // With system GUID g and export id e, the file is cloudLinkModel, a separator, then
    // g_e_csom.json.gz.
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () ->
      {
        ProtectedFileUtil.getOrCreateProtectedFolder("cloudLinkModel");

        // initialize csom file
        currentFile = ProtectedFileUtil.makeProtectedFile(String.format(CSOM_FILE_NAME_TEMPLATE, config.getSystemGuid(), config.getExportId()));

        FileOutputStream fileStream = new FileOutputStream(currentFile);
        this.writer = new OutputStreamWriter(new GZIPOutputStream(fileStream), StandardCharsets.UTF_8);

        return null;
      });

      jsonSerializer = QuickJSONWriter.make(writer);
      // Transient values are excluded from the model encoding.
      encoder = new DefaultValueDocEncoder(new ModelEncoderPlugin(jsonSerializer));
      encoder.setEncodeTransients(false);
      // The root object is left open here and closed by toMessage after both sections are written.
      jsonSerializer.object(); // csom
      jsonSerializer.key(META_DATA).value(config.makeModelMetadata());
    }
    catch (PrivilegedActionException ex)
    {
      throw new RuntimeException("Unable to create csom upload file.", ex.getCause());
    }
    catch (IOException ex)
    {
      throw new RuntimeException("Unable to create csom upload file.", ex);
    }
  }

  /**
   * Encode both the ad hoc tags & relations.
   */
  private void encodeAdHocInfo()
  {
    jsonSerializer.key(AD_HOC_TAG_DICTIONARY).object(); // ad hoc
    try
    {
      encodeAdHocTags();

      encodeAdHocRelations();
    }
    finally
    {
      // The finally blocks here and below keep each opened object and array matched with its close
      // even when encoding throws.
      jsonSerializer.endObject(); // ad hoc
    }
  }

  /**
   * Encode ad hoc tag info.
   */
  private void encodeAdHocTags()
  {
    jsonSerializer.key("tags").array();// tags
    try
    {
      // A null map yields an empty tags array. The inner maps are flattened and the outer artifact
      // keys are dropped, so {"a":{"x":"y"}} becomes [{"n":"x","t":"y"}], and a name present under
      // two artifacts is written twice.
      Optional.ofNullable(adHocTagInfo)
              .ifPresent(adHocTagInfo ->
                 adHocTagInfo.entrySet()
                         .stream()
                         .map(Map.Entry::getValue)
                         .map(Map::entrySet)
                         .flatMap(Collection::stream)
                         .forEach(e ->
                         {
                           jsonSerializer.object(); // tag
                           {
                             jsonSerializer.key(NAME).value(e.getKey());
                             jsonSerializer.key("t").value(e.getValue());
                           }
                           jsonSerializer.endObject(); // tag
                         }));
    }
    finally
    {
      jsonSerializer.endArray(); // tags
    }
  }

  /**
   * Encode ad hoc relation info.
   */
  private void encodeAdHocRelations()
  {
    jsonSerializer.key("relations").array(); // relations
    try
    {
      // A null map yields an empty array; the outer keys are dropped, and each element of every
      // set is written as a plain string.
      Optional.ofNullable(adHocRelInfo)
              .ifPresent(adHocRelInfo ->
                 adHocRelInfo.values()
                         .stream()
                         .flatMap(Collection::stream)
                         .forEach(qName -> jsonSerializer.value(qName)));
    }
    finally
    {
      jsonSerializer.endArray(); // relations
    }
  }

  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Map<String, Object>> channelFuture, IMessage message)
  {
    CompletableFuture<IMessageResponse> retVal = new CompletableFuture<>();
    // currentFile is read when the future completes, not when getFuture is called, so the handler
    // acts on the file from the most recent toMessage.
    retVal.whenComplete((resp, err) ->
    {
      if (config.getDeleteModelFiles())
      {
        try
        {
          AccessController.doPrivileged((PrivilegedAction<Void>)() ->
          {
            boolean isFileDeleted = currentFile.delete();
            if (!isFileDeleted)
            {
              log.warning(String.format("Unable to delete the temporary csom file %s", currentFile.getAbsolutePath()));
            }
            return null;
          });
        }
        catch (Exception ex)
        {
          log.log(Level.WARNING, String.format("Unable to delete the temporary csom file %s", currentFile.getAbsolutePath()), log.isLoggable(Level.FINE) ? ex : null);
        }
      }
      else
      {
        log.info(String.format("Temporary csom file %s was not deleted due to channel configuration settings, manual deletion is recommended", currentFile.getAbsolutePath()));
      }

      if (err != null)
      {
        log.log(Level.WARNING, String.format("Csom file upload failed %s", currentFile.getAbsolutePath()), log.isLoggable(Level.FINE) ? err : null);
        // The upload error is passed on unchanged; on success the channel future gets an empty
        // map.
        channelFuture.completeExceptionally(err);
      }
      else
      {
        log.finer(String.format("Csom file uploaded successfully %s", currentFile.getAbsolutePath()));
        channelFuture.complete(new HashMap<>());
      }
    });

    return retVal;
  }

  public void setProperties(Map<String, Object> properties)
  {
    // Entries are merged into properties, but both ad hoc maps are replaced from this argument
    // alone, so a missing key resets one to null and its array is then written empty. The casts
    // are unchecked, so a wrong element type only fails later, when the map is encoded.
    this.properties.putAll(properties);
    adHocRelInfo = (Map<String, Set<String>>)properties.get("adHocRelation");
    if (adHocRelInfo == null)
    {
      log.log(Level.WARNING, "The ad hoc relation map is not available in properties");
    }

    adHocTagInfo = (Map<String, Map<String, String>>)properties.get("adHocTag");
    if (adHocTagInfo == null)
    {
      log.log(Level.WARNING, "The ad hoc tag map is not available in properties");
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // Constants
  //////////////////////////////////////////////////////////////////////////
  protected static final Logger log = Logger.getLogger("cloudLink.channel.model");

  public static final String CSOM_FILE_NAME_TEMPLATE = "cloudLinkModel" + File.separator + "%s_%s_csom.json.gz";
  private static final String FILE_TYPE = "filetype";
  public static final String N4_CSOM = "n4csom";
  private static final String MIME_TYPE = "mimetype";
  private static final String VERSION = "version";
  private static final String VERSION_VALUE = "1";

  public static final String NAME = "n";
  public static final String META_DATA = "metadata";
  public static final String AD_HOC_TAG_DICTIONARY = "adHocTagDictionary";
  public static final String TAG_DICTIONARY = "tagDictionaries";

  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////
  protected final BForgeModelChannelConfig config;

  /**
   * Message Properties in a customized dictionary of key/value pairs.
   */
  protected final Map<String, Object> properties = new HashMap<>();

  /**
   * A Map of ad hoc tag dictionaries, each mapping tag names to their target types.
   *
   * <pre>
   * Map&lt;artifactId, Map&lt;name, targetType&gt;&gt;
   * </pre>
   */
  protected Map<String, Map<String, String>> adHocTagInfo;

  /**
   * A Map of ad hoc relations; every value entry is written to the relations list.
   *
   * <pre>
   * Map&lt;String, Set&lt;String&gt;&gt;
   * </pre>
   */
  protected Map<String, Set<String>> adHocRelInfo;

  private OutputStreamWriter writer;
  /**
   * Set by initializeFile and read by toMessage and by the completion handler from getFuture.
   */
  private File currentFile;
  private JSONWriter jsonSerializer;
  private DefaultValueDocEncoder encoder;
}
