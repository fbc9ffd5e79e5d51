/*
 * Streams history records into a series of gzip-compressed JSON files, each later handed to the
 * transport as a file upload request. The constructor opens the first file, and add serializes
 * each record through the chain writer, GZIPOutputStream, DataOutputStream, FileOutputStream.
 * toMessage ends the JSON, closes the chain, builds a FileUploadRequest with fixed metadata,
 * records the finished file in deleteFile and, unless final, opens the next file. getFuture must
 * be called after the toMessage whose file it should clean up, because it captures deleteFile when
 * called; when its returned future completes, it deletes that file and completes the channel
 * future.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.history.HistoryItemWrapper;
import com.tridium.cloudLink.msg.ISendBulkHistoriesHandler;
import com.tridium.cloudLink.msg.SendHistoriesResult;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.util.ProtectedFileUtil;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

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
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

public class ForgeFileSendHistoriesBulkHandler implements ISendBulkHistoriesHandler
{
  /**
   * Opens the first file right away, so add can be called straight after construction; a config of
   * any other type fails the cast with ClassCastException.
   */
  public ForgeFileSendHistoriesBulkHandler(BChannelConfig channelConfig)
  {
    this.config = (BForgeHistoryChannelConfig)channelConfig;
    initializeFile();
  }

  @Override
  public int add(HistoryItemWrapper value)
  {
    // The writer and the deflater both buffer, so the size returned can lag behind what was
    // serialized and may stay at the gzip header size for the first few records.
    serializer.serializeRecord(value);
    _hasData = true;
    return countingStream.size(); // compressed bytes written to the file so far
  }

  public IMessage toMessage(boolean isFinal)
  {
    // Writes the JSON terminator while the writer is still open, so it ends up inside the gzip
    // stream before close adds the trailer.
    serializer.serializeEnd();
    IMessage message;
    try
    {
      // _hasData is cleared only after close, so close's empty-file check still sees whether any
      // record went into this file.
      close();
      _hasData = false;
      Map<String, String> metadata = new HashMap<String, String>();
      metadata.put(FILE_TYPE, FILE_TYPE_VALUE);
      metadata.put(MIME_TYPE, "application/json+gzip");
      metadata.put(VERSION, VERSION_VALUE);
      metadata.put(MODE, MODE_VALUE);
      message = new FileUploadRequest(currentFile.getAbsolutePath(), metadata);
    }
    catch(Exception ex)
    {
      String msg = String.format("Unable to close history backfill file " + currentFile.getAbsolutePath());
      log.log(Level.WARNING, msg, log.isLoggable(Level.FINE) ? ex : null);
      throw new RuntimeException(msg, ex);
    }

    // Recorded before initializeFile replaces currentFile, so getFuture deletes the file just sent
    // and not the new one.
    this.deleteFile = currentFile;
    if (!isFinal)
    {
      // open up a new file for the next set to be consumed
      initializeFile();
    }

    return message;
  }

  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<SendHistoriesResult> channelFuture, IMessage message)
  {
    CompletableFuture<IMessageResponse> retVal = new CompletableFuture<>();

    // Captured now, so a later toMessage that reassigns deleteFile does not change which file this
    // future removes.
    final File file = deleteFile;

    // Runs whether the upload succeeded or failed: the file is always attempted for deletion
    // first, then the outcome is passed on to channelFuture.
    retVal.whenComplete((resp, err) ->
    {
      try
      {
        AccessController.doPrivileged((PrivilegedAction<Void>) () ->
        {
          boolean isFileDeleted = file.delete();
          if (isFileDeleted)
          {
            log.finer(() -> String.format("Deleted history backfill file %s", file.getAbsolutePath()));
          }
          else
          {
            log.warning(String.format("Unable to delete history backfill file %s manual deletion is recommended", file.getAbsolutePath()));
          }
          return null;
        });
      }
      catch(Exception ex)
      {
        log.log(Level.WARNING, String.format("Unable to delete history backfill file %s manual deletion is recommended", file.getAbsolutePath()), log.isLoggable(Level.FINE) ? ex : null);
      }

      if (err != null)
      {
        log.log(Level.WARNING, String.format("Upload failed for history backfill file %s", file.getAbsolutePath()), log.isLoggable(Level.FINE) ? err : null);
        channelFuture.completeExceptionally(err);
      }
      else
      {
        log.finer(() -> String.format("Successfully uploaded history backfill file %s", file.getAbsolutePath()));
        // One file was sent, so the result reports a count of 1.
        channelFuture.complete(new ForgeAmqpSendHistoriesResult(1));
      }
    });
    return retVal;
  }

  /**
   * Returns true if this bulk wire data has data, false otherwise.
   *
   * @return {@code true} if this bulk wire data has data, {@code false} otherwise
   */
  public boolean hasData()
  {
    return _hasData;
  }

  /**
   * Create a new History Consume File per SystemGuid.
   */
  protected void initializeFile()
  {
    // With system GUID g and fileCounter 0, the file is cloudLinkHistory, a separator, then
    // g_history_0.gz, and the counter moves to 1, so each file this handler creates gets a
    // distinct name.
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () ->
      {
        ProtectedFileUtil.getOrCreateProtectedFolder("cloudLinkHistory");

        // initialize history consume file
        currentFile = ProtectedFileUtil.makeProtectedFile(String.format(FILE_NAME_TEMPLATE, config.getSystemGuid(), fileCounter++));

        FileOutputStream fileStream = new FileOutputStream(currentFile);
        // Placed under the GZIPOutputStream, so its size counts bytes after compression.
        countingStream = new DataOutputStream(fileStream);
        GZIPOutputStream outputStream = new GZIPOutputStream(countingStream);
        writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);

        return null;
      });

      // Built outside the privileged block from the writer it just set; serializeStart writes the
      // opening JSON, and _hasData stays false until add, so a file holding only that opening is
      // treated as empty.
      jsonSerializer = QuickJSONWriter.make(writer);
      serializer = new ForgeHistorySerializer(jsonSerializer);
      serializer.serializeStart();
      _hasData = false;
    }
    catch (PrivilegedActionException ex)
    {
      // Failure is logged and rethrown; fields not yet reassigned keep their previous values.
      log.log(Level.WARNING, "Unable to create history `backfill file.", log.isLoggable(Level.FINE) ? ex.getCause() : null);
      throw new RuntimeException("Unable to create history backfill file.", ex.getCause());
    }
  }

  /**
   * Close this stream and release any system resources associated with it.
   */
  public void close() throws IOException
  {
    // The null check makes a second close a no-op; writer is cleared before flushing, so a failing
    // flush still reaches the close in finally and is not retried.
    if (writer != null)
    {
      OutputStreamWriter w = writer;
      writer = null;
      try
      {
        w.flush();
      }
      finally
      {
        w.close();
      }
      // A file no record went into is never sent, so it is not left behind.
      if (!_hasData && !currentFile.delete())
      {
        log.warning(String.format("Unable to delete history backfill file %s manual deletion is recommended", currentFile.getAbsolutePath()));
      }
    }
  }

  public static final String FILE_NAME_TEMPLATE = "cloudLinkHistory" + File.separator + "%s_history_%s.gz";
  private static final String FILE_TYPE = "filetype";
  private static final String FILE_TYPE_VALUE = "history+gzip";
  private static final String MIME_TYPE = "mimetype";
  private static final String VERSION = "version";
  private static final String VERSION_VALUE = "2";
  private static final String MODE = "mode";
  private static final String MODE_VALUE = "BackfillAfterReconnect";

  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////
  private final BForgeHistoryChannelConfig config;
  /**
   * Set by add; cleared when a file is opened and after toMessage closes one.
   */
  private boolean _hasData;
  private File deleteFile;
  private File currentFile;
  // DataOutputStream that retains the size of what has been written to it.
  private DataOutputStream countingStream;
  private OutputStreamWriter writer;
  private ForgeHistorySerializer serializer;
  protected JSONWriter jsonSerializer;
  /**
   * Only ever incremented, never reset, so names stay unique for the life of this handler.
   */
  private int fileCounter;
  private static final Logger log = Logger.getLogger("cloudLink.channel.history");
}
