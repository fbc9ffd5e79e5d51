/*
 * Streams model entities (JSON objects, history imports and components) into gzip-compressed JSON
 * files in a protected cloudLinkModel folder, and turns each finished file into an upload request.
 * setProperties opens the first file. add serializes one entity at a time into the open
 * "components" object. toMessage closes the JSON and the file, renames the last file with an _end
 * suffix, and opens the next file unless it is final. getFuture deletes the sent file and
 * completes the channel result when the transport finishes. Tags and relations that the station's
 * tag dictionaries do not define are recorded into ad hoc maps, which are the same objects held in
 * the properties map given to the serializers.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.model.ModelEncoderPlugin;
import com.tridium.cloudLink.msg.ISendModelEntitiesHandler;
import com.tridium.cloudLink.msg.ISendModelResult;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.util.ProtectedFileUtil;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;
import com.tridium.sys.tag.ComponentRelations;
import com.tridium.sys.tag.ComponentTags;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.tag.Id;
import javax.baja.tag.RelationInfo;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.TagInfo;
import javax.baja.tagdictionary.BTagDictionaryService;

public class ForgeFileSendModelEntitiesHandler implements ISendModelEntitiesHandler
{
  /**
   * Dictionary tag and relation names are loaded once here. The ad hoc predicates read them for
   * every entity, so they must be in place before add runs.
   */
  public ForgeFileSendModelEntitiesHandler(BChannelConfig channelConfig)
  {
    config = (BForgeModelChannelConfig) channelConfig;
    initializeDictionaryNameSpaces();
  }

  /**
   * Must be called before add or toMessage, because it opens the first file and builds the
   * serializers. The ad hoc maps are kept by reference, not copied, so what updateAdHocTags and
   * updateAdHocRelations add lands in the same objects stored under "adHocTag" and "adHocRelation"
   * in properties.
   */
  @Override
  public void setProperties(Map<String, Object> properties)
  {
    this.properties.putAll(properties);

    adHocRelInfo = (Map<String, Set<String>>)properties.get("adHocRelation");
    if (adHocRelInfo == null)
    {
      log.log(Level.WARNING, "The ad hoc relation map is not available in the properties");
    }
    adHocTagInfo = (Map<String, Map<String, String>>)properties.get("adHocTag");
    if (adHocTagInfo == null)
    {
      log.log(Level.WARNING, "The ad hoc tag map is not available in the properties");
    }

    initializeFile();
  }
  
  /**
   * Serializes one entity and returns the number of compressed bytes that have reached the file so
   * far, which the caller can use to decide when to cut a message. The count lags the serialized
   * JSON because the writer and the gzip stream buffer data. Any exception is logged at FINE and
   * swallowed, so a failing entity is left out and the size is still returned.
   */
  @Override
  public int add(Object entity)
  {
    try
    {
      if (entity instanceof JSONObject)
      {
        jsonObjectSerializer.serialize((JSONObject) entity);
      }
      else if (entity instanceof BHistoryImport)
      {
        BHistoryImport historyImport = (BHistoryImport) entity;
        updateAdHocTags(historyImport);
        updateAdHocRelations(historyImport);
        historyImportSerializer.serialize((BHistoryImport) entity);
      }
      else if (entity instanceof BComponent)
      {
        BComponent component = ((BObject) entity).asComponent();
        updateAdHocTags(component);
        updateAdHocRelations(component);
        componentSerializer.serialize(component);
      }
      else
      {
        log.log(Level.FINE, "The entity is not a supported type for model encoding: " + entity.getClass());
      }
    }
    catch (Exception e)
    {
      log.log(Level.FINE, "The entity was not added to the model encoding " + e.getMessage());
    }

    return countingStream.size();
  }

  /**
   * Records relations whose id is not a known relation of its dictionary, keyed by dictionary with
   * a set of qualified names. Nothing is recorded when no ad hoc relation map was supplied.
   */
  private void updateAdHocRelations(BComponent component)
  {
    if (adHocRelInfo != null)
    {
      new ComponentRelations(component).getAll().stream()
        .map(tag -> tag.getId())
        .filter(isAdHocRelation)
        .forEach(tagId -> updateAdHocRelationProp(tagId, adHocRelInfo));
    }
  }

  private void updateAdHocTags(BComponent component)
  {
    if (adHocTagInfo != null)
    {
      new ComponentTags(component).getAll().stream()
        .filter(isAdHocTag)
        .forEach(tag -> updateAdHocTagProp(tag, adHocTagInfo));
    }
  }

  /**
   * Keeps the first type seen for each ad hoc tag. For example, if qName q is first recorded with
   * type A and later met with type B, the entry stays A and only an info message is logged. A
   * dictionary not yet in the map gets a new inner map holding just this tag.
   */
  private static void updateAdHocTagProp(Tag tag, Map<String, Map<String, String>> adHocProp)
  {
    Id id = tag.getId();
    String dictionary = id.getDictionary();
    String qName = id.getQName();
    String type = tag.getValue().getType().toString();

    if (adHocProp.containsKey(dictionary))
    {
      Map<String, String> tagInfo = adHocProp.get(dictionary);
      if (tagInfo.containsKey(qName))
      {
        if (!tagInfo.get(qName).equals(type))
        {
          log.info(String.format("Skipping the encoding for ad hoc tag: '%s', type '%s'. A tag with the same name is already encoded with type '%s'.", qName, type, tagInfo.get(qName)));
        }
      }
      else
      {
        tagInfo.put(qName, type);
      }
    }
    else
    {
      Map<String, String> tagInfo = new HashMap<>();
      tagInfo.put(qName, type);
      adHocProp.put(dictionary, tagInfo);
    }
  }

  private static void updateAdHocRelationProp(Id id, Map<String, Set<String>> adHocProp)
  {
    String dictionary = id.getDictionary();
    // getOrDefault plus put creates the dictionary's set on first use. For an existing set, the
    // put stores the same object again, and duplicate names collapse in the set.
    Set<String> qNames = adHocProp.getOrDefault(dictionary, new HashSet<>());
    qNames.add(id.getQName());
    adHocProp.put(dictionary, qNames);
  }

  /**
   * The two endObject calls close the "components" object and the root object opened in
   * initializeFile. close() then flushes and closes the stream chain, so the gzip trailer is
   * written before the file is renamed or uploaded. Returns null when uploading is disabled.
   * Failures, including an unsuccessful rename, are rethrown as RuntimeException, with the
   * privileged action's cause unwrapped.
   */
  @Override
  public IMessage toMessage(boolean isFinal)
  {
    FileUploadRequest request = null;
    try
    {
      // End of json object
      jsonSerializer.endObject().endObject();
      close();
      if (isFinal)
      {
        // Only the last file gets the _end name, built from the same counter; for example,
        // guid_export_2.json.gz becomes guid_export_2_end.json.gz.
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () ->

                                  {
                                    File endingFile = ProtectedFileUtil.makeProtectedFile(String.format(ENDING_FILE_NAME_TEMPLATE,
                                      config.getSystemGuid(),
                                      config.getExportId(),
                                      fileCounter));
                                    boolean isRenamed = currentFile.renameTo(endingFile);
                                    if (!isRenamed)
                                    {
                                      throw new IOException("Renaming the last model file was unsuccessful.");
                                    }
                                    currentFile = endingFile;
                                    return null;
                                  });
      }

      // Handle model file upload to Niagara Cloud
      if (config.getUploadModelFiles())
      {
        log.finer("Uploading the model file to Niagara Cloud.");
        Map<String, String> metadata = new HashMap<>();
        metadata.put(FILE_TYPE, N4_COMPS);
        metadata.put(MIME_TYPE, "application/json+gzip");
        metadata.put(VERSION, VERSION_VALUE);
        metadata.put(CUSTOMER_ID, config.getCustomerId());
        request = new FileUploadRequest(currentFile.getAbsolutePath(), metadata);
      }
      // getFuture picks up deleteFile, so getFuture has to be called for this message before the
      // next toMessage replaces it.
      deleteFile = currentFile;
      // _hasData drops to false between files. When not final, initializeFile sets it back to true
      // at once, with a fresh file whose counter is one higher.
      _hasData = false;
      if (!isFinal)
      {
        initializeFile();
      }
    }
    catch (PrivilegedActionException ex)
    {
      String msg = "Unable to complete the model entities file processing.";
      log.log(Level.WARNING, msg, log.isLoggable(Level.FINE) ? ex.getCause() : null);
      throw new RuntimeException(msg, ex.getCause());
    }
    catch (Exception ex)
    {
      String msg = "Unable to complete the model entities file processing.";
      log.log(Level.WARNING, msg, log.isLoggable(Level.FINE) ? ex : null);
      throw new RuntimeException(msg, ex);
    }
    return request;
  }

  /**
   * Returns a future for the transport to complete. Its callback deletes or keeps the file
   * according to the channel's delete setting, then forwards success or failure to channelFuture.
   * Deletion is attempted whether the upload succeeded or failed. The file is captured now, so
   * later toMessage calls do not change which file this callback handles.
   */
  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<ISendModelResult> channelFuture, IMessage message)
  {
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    File file = deleteFile;
    future.whenComplete(
      (resp, err) ->
      {
        if (config.getDeleteModelFiles())
        {
          try
          {
            AccessController.doPrivileged((PrivilegedAction<Void>) () ->
            {
              boolean isFileDeleted = file.delete();
              if (!isFileDeleted)
              {
                log.warning(String.format("Unable to delete the temporary model file %s", file.getAbsolutePath()));
              }
              return null;
            });
          }
          catch (Exception ex)
          {
            log.log(Level.WARNING,
              String.format("Unable to delete the temporary model file %s", file.getAbsolutePath()),
              log.isLoggable(Level.FINE) ? ex : null);
          }
        }
        else
        {
          log.info(() -> String.format("Temporary model file %s was not deleted due to channel configuration settings; " +
            "manual deletion is recommended", file.getAbsolutePath()));
        }
        if (err != null)
        {
          log.log(Level.WARNING, String.format("Model file upload failed %s", file.getAbsolutePath()), log.isLoggable(Level.FINE) ? err : null);
          channelFuture.completeExceptionally(err);
        }
        else
        {
          log.finer(String.format("Model file uploaded successfully %s", file.getAbsolutePath()));
          channelFuture.complete(new ForgeAmqpSendModelResult());
        }

      });
    return future;
  }

  /**
   * True while a file is open, from initializeFile until toMessage, even if no entity has been
   * added to it yet.
   */
  @Override
  public boolean hasData()
  {
    return _hasData;
  }

  /**
   * Builds two maps from dictionary namespace to the names of its tags and of its relations.
   * Collectors.toMap throws IllegalStateException if two dictionaries share a namespace.
   */
  private void initializeDictionaryNameSpaces()
  {
    BTagDictionaryService tagDictionaryService = (BTagDictionaryService) Sys.getService(BTagDictionaryService.TYPE);
    tagDictionaryNameSpaces = tagDictionaryService.getTagDictionaries().stream().collect(
      Collectors.toMap(TagDictionary::getNamespace, tagDictionary ->
      {
        Set<String> tagNames = new HashSet<>();
        Iterator<TagInfo> i = tagDictionary.getTags();
        while (i.hasNext())
        {
          tagNames.add(i.next().getName());
        }
        return tagNames;
      }));
    relationDictionaryInfo = tagDictionaryService.getTagDictionaries().stream().collect(
      Collectors.toMap(TagDictionary::getNamespace, tagDictionary ->
      {
        Set<String> relationNames = new HashSet<>();
        Iterator<RelationInfo> i = tagDictionary.getRelations();
        while (i.hasNext())
        {
          relationNames.add(i.next().getName());
        }
        return relationNames;
      }));
  }

  /**
   * Opens the next numbered file and layers the streams as file, byte-counting DataOutputStream,
   * gzip, then UTF-8 writer, so the size that add reports is the compressed size. New serializers
   * share one ModelEncoderPlugin over the new JSON writer. The JSON is left open inside
   * "components", for add to fill and for toMessage to close.
   */
  protected void initializeFile()
  {
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () ->
                                    {
                                      ProtectedFileUtil.getOrCreateProtectedFolder("cloudLinkModel");
                                      currentFile = ProtectedFileUtil.makeProtectedFile(String.format(FILE_NAME_TEMPLATE,
                                        config.getSystemGuid(),
                                        config.getExportId(),
                                        ++fileCounter));
                                      FileOutputStream fileStream = new FileOutputStream(currentFile);
                                      countingStream = new DataOutputStream(fileStream);
                                      GZIPOutputStream outputStream = new GZIPOutputStream(countingStream);
                                      writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                                      return null;
                                    });
      jsonSerializer = QuickJSONWriter.make(writer);
      plugin = new ModelEncoderPlugin(jsonSerializer);
      componentSerializer = new ForgeFileComponentSerializer(config, properties, plugin);
      historyImportSerializer = new ForgeFileHistoryImportSerializer(config, properties, plugin);
      jsonObjectSerializer = new ForgeFileJsonObjectSerializer(config, properties, plugin);

      // Start the json
      jsonSerializer.object();
      // Add the metadata to the json
      jsonSerializer.key("metadata").value(config.makeModelMetadata());
      // Serialization of the components
      jsonSerializer.key("components").object();

      _hasData = true;
    }
    catch (PrivilegedActionException ex)
    {
      throw new RuntimeException("Unable to create model upload file", ex.getCause());
    }
    catch (Exception ex)
    {
      throw new RuntimeException("Unable to create model upload file", ex);
    }
  }
  
  /**
   * Try-with-resources closes resources in reverse order, so the writer, and with it the gzip and
   * file streams, closes first, then the component, history import and JSON object serializers.
   * Null resources are skipped. Flushing inside the block pushes buffered characters into the gzip
   * stream before it is finished.
   */
  @Override
  public void close() throws IOException
  {
    try (ForgeFileJsonObjectSerializer closingJsonObjectSerializer = jsonObjectSerializer;
         ForgeFileHistoryImportSerializer closingHistoryImportSerializer = historyImportSerializer;
         ForgeFileComponentSerializer closingComponentSerializer = componentSerializer;
         OutputStreamWriter closingWriter = writer)
    {
      writer = null;
      componentSerializer = null;
      historyImportSerializer = null;
      jsonSerializer = null;
      if (closingWriter != null)
      {
        closingWriter.flush();
      }
    }
  }

  //region member variables / objects
  
  protected static final Logger log = Logger.getLogger("cloudLink.channel.model");
  public static final String FILE_NAME_TEMPLATE = "cloudLinkModel" + File.separator + "%s_%s_%s.json.gz";
  public static final String ENDING_FILE_NAME_TEMPLATE = "cloudLinkModel" + File.separator + "%s_%s_%s_end.json.gz";
  protected final BForgeModelChannelConfig config;

  protected Map<String, Object> properties = new HashMap<>();
  protected Map<String, Set<String>> tagDictionaryNameSpaces;
  protected Map<String, Map<String, String>> adHocTagInfo;
  /**
   * A tag is ad hoc when its dictionary namespace is unknown or that dictionary does not list its
   * name; for example, a tag named x in a namespace whose dictionary defines only y counts as ad
   * hoc.
   */
  protected Predicate<Tag> isAdHocTag = tag ->
  {
    Id tagId = tag.getId();
    String dictionary = tagId.getDictionary();
    return !tagDictionaryNameSpaces.containsKey(dictionary) ||
      !tagDictionaryNameSpaces.get(dictionary).contains(tagId.getName());
  };
  protected Map<String, Set<String>> relationDictionaryInfo;
  protected Map<String, Set<String>> adHocRelInfo;
  /**
   * Same rule as isAdHocTag, checked against the dictionaries' relation names instead of tag
   * names.
   */
  protected Predicate<Id> isAdHocRelation = tagId ->
  {
    String dictionary = tagId.getDictionary();
    return !relationDictionaryInfo.containsKey(dictionary) ||
      !relationDictionaryInfo.get(dictionary).contains(tagId.getName());
  };
  private ForgeFileComponentSerializer componentSerializer;
  private ForgeFileHistoryImportSerializer historyImportSerializer;
  private ForgeFileJsonObjectSerializer jsonObjectSerializer;
  private boolean _hasData;
  private File deleteFile;
  private File currentFile;
  /**
   * Pre-incremented in initializeFile, so the first file is numbered 0.
   */
  private int fileCounter = -1;
  private DataOutputStream countingStream;
  private OutputStreamWriter writer;
  private JSONWriter jsonSerializer;
  private ModelEncoderPlugin plugin;
  public static final String FILE_TYPE = "filetype";
  public static final String N4_COMPS = "n4comps";
  public static final String MIME_TYPE = "mimetype";
  public static final String VERSION = "version";
  public static final String VERSION_VALUE = "1";
  public static final String CUSTOMER_ID = "customerId";

  //endregion
}
