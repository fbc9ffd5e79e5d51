/*
 * Prepares a station's model for cloud upload and sends the model open and close messages over the
 * channel's transports. openModel first runs updateDeviceCloudIds. That step walks each device
 * network whose type has a registered strategy and builds two maps per device, control points and
 * history imports, keyed by the same point or history id. It then reconciles cloud id tags so each
 * matched pair shares one id, and merges the matched history ids into the model properties before
 * queuing the open message. closeModel sends its message either as a file upload or through the
 * transport queue, then notifies the histories channel. The static maps filled in the static
 * initializer pick the per-driver strategy by network type name, and checkJobStatus is called
 * between units of work to heartbeat the job or abort it.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.model.IGetDeviceHistoryId;
import com.tridium.cloudLink.model.IMakeDeviceControlPointMap;
import com.tridium.cloudLink.model.ModelConstants;
import com.tridium.cloudLink.msg.ISendModelCloseHandler;
import com.tridium.cloudLink.msg.ISendModelOpenHandler;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.modelDiscovery.util.BHistoryImportHelper;
import com.tridium.modelDiscovery.util.BProxyPointHelper;
import com.tridium.modelDiscovery.util.BProxyPointTagsHelper;
import com.tridium.util.CompUtil;
import com.tridium.util.ComponentTreeCursor;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.point.BProxyExt;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BQueryResult;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BIObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.util.Lexicon;

@NiagaraType
public abstract class BAbstractModelChannelConfig
  extends BMultiTransportChannelConfig
{

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAbstractModelChannelConfig.class);

  /**
   * Send message to open the model
   *
   * @param job               Job
   * @param connectionService Cloud connection service
   */
  public CompletableFuture<Map<String, Object>> openModel(
    final BJob job,
    final BCloudConnectionService connectionService,
    final Map<String, Object> modelProperties)
  {
    // updateDeviceCloudIds returns a future that is already completed, so the thenCompose body
    // runs inline on this thread; if preprocessing failed, the body is skipped and the returned
    // future carries that exception.
    final CompletableFuture<Map<String, Object>> updateCloudIdsFuture =
      updateDeviceCloudIds(job, connectionService, modelProperties);
    return updateCloudIdsFuture.thenCompose(r -> {
      // Merges the preprocessing result, such as the "historyPoints" set, into the caller's map,
      // so the caller must pass a mutable map and will see the added entry afterwards.
      modelProperties.putAll(r);
      final CompletableFuture<Map<String, Object>> openModelFuture = new CompletableFuture<>();
      try
      {
        // Throws InterruptedException when the job is no longer alive; the catch below turns it
        // and any other failure into an exceptional completion instead of letting it escape the
        // lambda.
        checkJobStatus(job);
        final BAbstractTransport transport = getTransport(ISendModelOpenHandler.getOperationId());
        if (!transport.canSend())
        {
          openModelFuture.completeExceptionally(new IllegalStateException(
            "Model Open message was not sent because transport cannot send messages"));
        }
        else
        {
          // The handler factory is chosen by platform type plus the transport's type; if none is
          // registered, the IllegalStateException lands in the catch and fails the returned
          // future.
          final BAbstractCloudLinkHandlerFactory msgFactory =
            (BAbstractCloudLinkHandlerFactory)connectionService.getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
                             .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
          final ISendModelOpenHandler openModelHandler =
            msgFactory.getMessageHandler(ISendModelOpenHandler.class, this);
          // Collections.unmodifiableMap is a read-only view, so the handler cannot change the
          // properties but still reads through to the caller's map.
          openModelHandler.setProperties(Collections.unmodifiableMap(modelProperties));

          final MessageWrapper<IMessage> wrapper =
            new MessageWrapper<>(openModelHandler.toMessage(), openModelHandler.getFuture(openModelFuture),
                                 transport.getMessageRetries());

          // Enqueue before notifying so that the transport, once woken, finds the pending message
          // under the same operation id used to pick it.
          enqueueMessage(ISendModelOpenHandler.getOperationId(), wrapper);
          transport.notifyPending();
        }
      }
      catch (Exception e)
      {
        openModelFuture.completeExceptionally(e);
      }
      return openModelFuture;
    });
  }

  /**
   * Sends a message to close the cloud model
   *
   * @param job               the Job
   * @param connectionService BCloudConnectionService
   * @return future
   */
  public CompletableFuture<Map<String, Object>> closeModel(
    final BJob job,
    final BCloudConnectionService connectionService,
    final Map<String, Object> modelProperties)
  {
    // Unlike openModel, no cloud id preprocessing runs first; every step here happens
    // synchronously on the calling thread.
    final CompletableFuture<Map<String, Object>> closeModelFuture = new CompletableFuture<>();
    try
    {
      checkJobStatus(job);
      final BAbstractTransport transport = getTransport(ISendModelCloseHandler.getOperationId());
      if (!transport.canSend())
      {
        closeModelFuture.completeExceptionally(new IllegalStateException(
          "Model Close message was not sent because transport cannot send messages"));
        return closeModelFuture;
      }
      final BAbstractCloudLinkHandlerFactory msgFactory =
        (BAbstractCloudLinkHandlerFactory)connectionService.getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
                         .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
      // try-with-resources closes the handler as soon as the message is enqueued or the upload is
      // started, not when the response arrives.
      try (final ISendModelCloseHandler closeModelHandler = msgFactory.getMessageHandler(ISendModelCloseHandler.class,
                                                                                         this))
      {
        closeModelHandler.setProperties(Collections.unmodifiableMap(modelProperties));

        final IMessage message = closeModelHandler.toMessage();
        if (null == message)
        {
          // A null message means there is nothing to send; the future completes with an empty map
          // and the completion callbacks below still run.
          closeModelFuture.complete(new HashMap<>());
        }
        else if (message instanceof FileUploadRequest)
        {
          // File uploads bypass the transport queue and go through the uploader tied to this
          // config's channel; without a channel or uploader the Optional is empty.
          final Optional<FileUploader> optUploader =
            getChannel().flatMap(c -> connectionService.getFileUploader(c));
          if (optUploader.isPresent())
          {
            final FileUploader uploader = optUploader.get();
            final CompletableFuture<IMessageResponse> messageFuture = closeModelHandler.getFuture(closeModelFuture);
            // Bridges the upload result into the handler's future: a failure completes it
            // exceptionally, and success completes it with null, leaving the handler to finish
            // closeModelFuture.
            uploader.upload((FileUploadRequest)message).whenComplete((resp, err) -> {
              if (err != null)
              {
                messageFuture.completeExceptionally(err);
              }
              else
              {
                messageFuture.complete(null);
              }
            });
          }
          else
          {
            log.warning("Unable to get file uploader to upload csom file.");
            closeModelFuture.completeExceptionally(new Exception("unable to get file uploader"));
            // Returning here skips the model-upload-completed callbacks, because no upload was
            // attempted.
            return closeModelFuture;
          }
        }
        else
        {
          final MessageWrapper<IMessage> wrapper =
            new MessageWrapper<>(message, closeModelHandler.getFuture(closeModelFuture), transport.getMessageRetries());

          enqueueMessage(ISendModelCloseHandler.getOperationId(), wrapper);
          transport.notifyPending();
        }
      }
    }
    catch (Exception e)
    {
      closeModelFuture.completeExceptionally(e);
    }
    // A future that is still pending also passes this check, so for queued or uploading messages
    // the callbacks fire before the close is confirmed; only failures already recorded suppress
    // them.
    if (!closeModelFuture.isCompletedExceptionally())
    {
      executeModelUploadCompletedCallbacks(connectionService, job);
    }
    return closeModelFuture;
  }

  /**
   * Get the function that will be used to determine the cloud id for an entity.
   * @return a mapping function that returns the cloud id string for an entity
   * as an Optional, or makes one if one does not exist.
   */
  public Function<BIEntity, String> getCloudIdFunction()
  {
    // getOrAddCloudId uses this function, so a subclass that overrides it changes how new cloud
    // ids are generated for control points.
    return CloudLinkConstants.CLOUD_ID_FUNCTION;
  }

  /**
   * Long-running loops call this between items: a live job gets a heartbeat, and a dead one raises
   * an InterruptedException with a localized message that unwinds the preprocessing.
   */
  public static void checkJobStatus(final BJob job) throws InterruptedException
  {
    if (job.isAlive())
    {
      job.heartbeat();
    }
    else
    {
      throw new InterruptedException(lex.getText("model.modelExportJob.statusInterrupted"));
    }
  }

  /**
   * Completes the returned future before returning. The result map holds "historyPoints" only when
   * at least one control point was paired with a history import, otherwise it is empty. A
   * duplicate id thrown by any id map, or an interrupted job, fails the whole step.
   */
  protected CompletableFuture<Map<String, Object>> updateDeviceCloudIds(final BJob job,
                                                                        final BCloudConnectionService connectionService,
                                                                        final Map<String, Object> modelProperties)
  {
    final CompletableFuture<Map<String, Object>> updateIdsFuture = new CompletableFuture<>();
    final Map<String, Object> properties = new HashMap<>();
    final Set<String> historyPoints = new HashSet<>();
    try
    {
      job.log().message("cloudLink", "model.preprocess.start");

      // The traversal context is read from the "context" entry of the model properties; a missing
      // entry gives null.
      final Context ctx = (Context)modelProperties.get("context");

      // walk all of the devices
      final BComponent driversComponent = ((BComponent)BOrd.make(DRIVERS_ROOT_ORD).resolve().getComponent());
      try (final ComponentTreeCursor cursor = new ComponentTreeCursor(driversComponent, BDeviceNetwork.TYPE, ctx))
      {
        while (cursor.next(BDeviceNetwork.class))
        {
          final BDeviceNetwork network = (BDeviceNetwork)cursor.get();
          final String networkTypeName = network.getType().toString();

          // Type names such as "bacnet:BacnetNetwork" must match a key registered in the static
          // initializer; other networks are logged and skipped. The support check runs before the
          // exclusion check, so an unsupported network warns even when it is tagged as excluded.
          if (!POINT_MAP_GENERATOR_MAP.containsKey(networkTypeName))
          {
            log.warning(String.format(
              "Cloud Id preprocessing for the model, is not supported for the %s network.",
              networkTypeName));
            continue;
          }

          if (CloudLinkTagUtil.entityExcludedFromModel.test(network))
          {
            log.fine(String.format("Cloud Id preprocessing skipped; network %s is tagged as excluded", networkTypeName));
            continue;
          }

          checkJobStatus(job);

          final BDevice[] devices = network.getDevices();
          for (BDevice device : devices)
          {
            checkJobStatus(job);

            if (CloudLinkTagUtil.entityExcludedFromModel.test(device))
            {
              log.fine(String.format("Cloud Id preprocessing skipped; device %s is tagged as excluded",
                                     device.getSlotPath().toString()));
              continue;
            }

            // Empty maps are substituted for absent ones so reconcileCloudIds still runs. For
            // example, a device with tagged points but no history imports has every point's
            // history-id tag removed in the second pass there.
            final Optional<Map<String, BHistoryImport>> histImportsMapOpt =
              makeDeviceHistImpPointIdsMap(job, networkTypeName, device);
            final Optional<Map<String, BControlPoint>> pointsMapOpt =
              makeDeviceCtlPtPointIdsMap(job, networkTypeName, device);
            final Optional<Set<String>> historyPointsOpt =
              reconcileCloudIds(job,
                                pointsMapOpt.orElse(new HashMap<>()),
                                histImportsMapOpt.orElse(new HashMap<>()));
            // History ids from all devices and networks accumulate into one set.
            historyPointsOpt.ifPresent(hp -> historyPoints.addAll(hp));
          }
        }
      }

      if (!historyPoints.isEmpty())
      {
        properties.put("historyPoints", historyPoints);
      }
      updateIdsFuture.complete(properties);

      job.log().message("cloudLink", "model.preprocess.end");
    }
    catch (InterruptedException | RuntimeException e)
    {
      updateIdsFuture.completeExceptionally(e);
    }
    return updateIdsFuture;
  }

  protected Optional<Map<String, BControlPoint>> makeDeviceCtlPtPointIdsMap(final BJob job,
                                                                            final String networkTypeName,
                                                                            final BDevice device)
    throws InterruptedException
  {
    // For Niagara networks, remote tags are copied onto proxy points before the generator runs,
    // because that generator finds points by a tag query.
    if (NIAGARA_NETWORK_TYPE.equals(networkTypeName))
    {
      job.log().message("cloudLink", "model.preprocess.fetchTags.start");
      fetchRemoteTags(job, device);
      job.log().message("cloudLink", "model.preprocess.fetchTags.end");
    }
    final Map<String, BControlPoint> pointIdsMap =
      POINT_MAP_GENERATOR_MAP.get(networkTypeName).generateMap(job, device);
    return pointIdsMap.isEmpty() ? Optional.empty() : Optional.of(pointIdsMap);
  }

  protected Optional<Map<String, BHistoryImport>> makeDeviceHistImpPointIdsMap(final BJob job,
                                                                               final String networkTypeName,
                                                                               final BDevice device)
    throws InterruptedException
  {
    final BHistoryDatabase histDb = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
    final BOrd ord = BOrd.make(HIST_IMPORTS_QUERY);
    // The BQL query resolved against the device returns every HistoryImport under it.
    final BITable result = (BITable)ord.resolve(device).get();
    final Map<String, BHistoryImport> pointIdsMap = new HashMap<>();
    // The history database connection and the table cursor are both closed when the loop ends or
    // throws.
    try (HistorySpaceConnection histDbConn = histDb.getDbConnection(null);
         TableCursor c = result.cursor())
    {
      while (c.next())
      {
        checkJobStatus(job);

        final BHistoryImport historyImport = (BHistoryImport)c.get();

        // skip history imports tagged as excluded from the model
        if (CloudLinkTagUtil.entityExcludedFromModel.test(historyImport))
        {
          continue;
        }

        // HISTORY_ID_GENERATOR_MAP must contain the same network keys as the point map; only
        // POINT_MAP_GENERATOR_MAP is checked before this lookup.
        final Optional<String> optHistoryStr =
          HISTORY_ID_GENERATOR_MAP.get(networkTypeName).getId(histDbConn, historyImport);
        if (!optHistoryStr.isPresent())
        {
          continue;
        }

        final String historyStr = optHistoryStr.get();
        // Empty ids are skipped so that imports without an id do not collide with each other as
        // duplicates.
        if (historyStr.isEmpty())
        {
          continue;
        }
        // A second import with the same id throws, and updateDeviceCloudIds treats this as a
        // failure of the whole preprocessing rather than of this device only.
        if (pointIdsMap.containsKey(historyStr))
        {
          throw new IllegalStateException(String.format(
            "A duplicate history import was found for history import %s with point id %s",
            historyImport.getDisplayName(null),
            historyStr));
        }
        // The data-type tag is added only when getDataType can classify the history; a null result
        // leaves any existing tag untouched.
        final String dataType = getDataType(historyImport, histDbConn);
        if (dataType != null)
        {
          CloudLinkTagUtil.addTag(historyImport,
                                  CloudLinkConstants.DATA_TYPE_ID,
                                  BString.make(dataType));
        }
        pointIdsMap.put(historyStr, historyImport);
      }
    }
    return pointIdsMap.isEmpty() ? Optional.empty() : Optional.of(pointIdsMap);
  }

  /**
   * Pairs control points and history imports that share a map key and unifies their cloud ids. For
   * example, a point tagged "A" paired with an untagged import gives the import "A"; a point "A"
   * with an import "B" logs a warning and the import ends up with "A". Returns the long-form
   * history ids of all pairs, or empty when none matched.
   */
  protected Optional<Set<String>> reconcileCloudIds(final BJob job,
                                                    final Map<String, BControlPoint> points,
                                                    final Map<String, BHistoryImport> historyImports)
    throws InterruptedException
  {
    final Set<String> historyPoints = new HashSet<>();
    // The tag name contains a colon, so it is slot-path escaped to be usable as a property name on
    // the control point.
    final String nHistoryTagPropName = SlotPath.escape("n:history");

    // map from BHistoryImport to BControlPoint
    for (Map.Entry<String, BHistoryImport> historyEntry : historyImports.entrySet())
    {
      checkJobStatus(job);
      final String historyStr = historyEntry.getKey();
      final BHistoryImport histImpt = historyEntry.getValue();
      if (points.containsKey(historyStr))
      {
        final BControlPoint ctrlPt = points.get(historyStr);

        // set the tag name and value on the Control Point using the history id value.
        final String historyIdLongString =
          histImpt.getHistoryId().fromShorthand(histImpt.getDevice().getName()).encodeToString();
        CompUtil.setOrAdd(ctrlPt,
                          nHistoryTagPropName,
                          BString.make(historyIdLongString),
                          81921,
                          BFacets.NULL,
                          null);

        // check to see if one of the entities has a tag value, if not go ahead and set
        final String ctrlPtCloudId = CloudLinkTagUtil.getCloudIdString(ctrlPt).orElse("");
        final String histImptCloudId = CloudLinkTagUtil.getCloudIdString(histImpt).orElse("");
        // Each matched pair is recorded, whichever cloud id branch runs below.
        historyPoints.add(historyIdLongString);

        if (ctrlPtCloudId.isEmpty() && histImptCloudId.isEmpty())
        {
          // neither entity has a cloudId set yet -- create one
          final String newCloudId = getOrAddCloudId(ctrlPt);
          CloudLinkTagUtil.setCloudId(histImpt, newCloudId);
        }
        else if (!ctrlPtCloudId.isEmpty() && histImptCloudId.isEmpty()) // have point id, but no histImptId
        {
          // no history id, just use the point's id
          CloudLinkTagUtil.setCloudId(histImpt, ctrlPtCloudId);
        }
        else if (ctrlPtCloudId.isEmpty() && !histImptCloudId.isEmpty()) // have histImp id, but no point id
        {
          CloudLinkTagUtil.setCloudId(ctrlPt, histImptCloudId);
        }
        else  // both have
        {
          if (!ctrlPtCloudId.equals(histImptCloudId))
          {
            // both have a cloud id but they do not match; the point's id wins
            log.warning(String.format("The cloud Ids for Control Point %s with cloud Id %s and History Import %s with "
                                        + "cloud Id %s do not match. Setting history import to use point's cloud id."
              , ctrlPt.getSlotPath(), ctrlPtCloudId, histImpt.getSlotPath(), histImptCloudId));
            // Existing cloud id tags are removed first so the import holds only the point's id
            // afterwards.
            histImpt.tags().removeAll(CloudLinkConstants.CLOUD_ID);
            CloudLinkTagUtil.setCloudId(histImpt, ctrlPtCloudId);
          }
        }
      }
    }
    // remove history-id from any points we didn't find imports for
    for (Map.Entry<String, BControlPoint> pointEntry : points.entrySet())
    {
      final String pointId = pointEntry.getKey();
      if (!historyImports.containsKey(pointId))
      {
        final BControlPoint point = pointEntry.getValue();
        point.tags().removeAll(ModelConstants.HISTORY_ID);
      }
    }
    return !historyPoints.isEmpty() ? Optional.of(historyPoints) : Optional.empty();
  }

  /**
   * Only proxy extensions that are not excluded get remote tags fetched. The job check and
   * progress log happen on every JOB_STATUS_INTERVAL-th extension, for example at 250 and 500, so
   * a device with fewer than 250 proxies is never checked here.
   */
  private static void fetchRemoteTags(
    final BJob job,
    final BDevice niagaraNetwork)
    throws InterruptedException
  {
    int count = 0;
    for (final BProxyExt proxyExt : CompUtil.getDescendants(niagaraNetwork, BProxyExt.class))
    {
      ++count;
      if (count % JOB_STATUS_INTERVAL == 0)
      {
        checkJobStatus(job);
        job.log().message("cloudLink", "model.preprocess.fetchTags.processed.number", String.valueOf(count));
      }
      if (!CloudLinkTagUtil.entityExcludedFromModel.test(proxyExt))
      {
        // We do not care about the return value. It is just about putting the tags on the object.
        BProxyPointTagsHelper.fetchRemoteTags(proxyExt, null);
      }
    }
  }

  /**
   * Always returns the long-form id, even when no history exists. If the history is missing, the
   * import is executed once to try to create it, and a warning is logged if it is still absent.
   */
  protected static Optional<String> getNiagaraHistoryId(final HistorySpaceConnection histDbConn,
                                                        final BHistoryImport histImport)
  {
    final BHistoryId histId = histImport.getHistoryId();
    final BHistoryId histLongFormId = histId.fromShorthand(histImport.getDevice().getName());
    BIHistory hist = histDbConn.getHistory(histLongFormId);
    if (hist == null)
    {
      histImport.doExecute(); // tries to create a History with the appropriate historyId
      hist = histDbConn.getHistory(histLongFormId);
      if (hist == null)
      {
        log.warning(() -> "A history record was not found for history import with id " +
          histLongFormId + "; point will not be able to map back to this history.");
      }
    }
    return Optional.of(histLongFormId.encodeToString());
  }

  /**
   * For EBI the history id is the import's own "id" slot value, read through getEbiId; the
   * database connection is not consulted.
   */
  protected static Optional<String> getEbiHistoryId(
    final HistorySpaceConnection histDbConn,
    final BHistoryImport histImport)
  {
    return getEbiId(histImport);
  }

  /**
   * Only a simple value in the "id" slot yields an id, encoded as a string. A missing slot, a
   * complex value or an encoding IOException gives an empty Optional, and the IOException is also
   * logged.
   */
  protected static Optional<String> getEbiId(final BComponent component)
  {
    final BValue ebiId = component.get(EBI_ID_SLOT_NAME);
    if (ebiId != null && ebiId.isSimple())
    {
      try
      {
        return Optional.of(ebiId.asSimple().encodeToString());
      }
      catch (IOException e)
      {
        log.log(Level.WARNING, "Unable to get ebi id for: " + component.getSlotPath().toDisplayString(), e);
      }
    }
    return Optional.empty();
  }

  /**
   * Delegates to the shared tag utility with this config's cloud id function, so any existing
   * cloud id on the point is kept and only a missing one is made.
   */
  protected String getOrAddCloudId(final BControlPoint ctrlPt)
  {
    return CloudLinkTagUtil.getOrAddCloudId(ctrlPt, getCloudIdFunction());
  }

  /**
   * Classifies a history import by its history's trend record value type. A value type
   * implementing BINumeric gives "numeric", and boolean, enum or string types give their names.
   * Non-trend records and other value types give "other". It returns null when the history is
   * missing or any step throws, and the opened history is always closed in finally.
   */
  protected String getDataType(final BHistoryImport historyImport,
                               final HistorySpaceConnection conn)
  {
    BIHistory history = null;
    TypeInfo recordType = null;
    Type valueType = null;
    try
    {
      final BHistoryId historyId = historyImport.getHistoryId().fromShorthand(historyImport.getDevice().getName());
      history = conn.getHistory(historyId);
      if (history == null)
      {
        log.config(() -> String.format(
          "Cannot determine data type: HistoryImport %s with historyId %s has no " +
            "corresponding history in the history database", historyImport, historyId));
        return null;
      }
      recordType = history.getRecordType().getTypeInfo();
      if (recordType.is(BTrendRecord.TYPE))
      {
        valueType = ((BTrendRecord)recordType.getInstance().as(BTrendRecord.class)).getValueProperty().getType();
        if (valueType.is(BINumeric.TYPE))
        {
          return "numeric";
        }
        else if (valueType.is(BIBoolean.TYPE))
        {
          return "boolean";
        }
        else if (valueType.is(BIEnum.TYPE))
        {
          return "enum";
        }
        else if (valueType.is(BString.TYPE))
        {
          return "string";
        }
      }
      return "other";
    }
    catch (Exception e)
    {
      final TypeInfo finalRecordType = recordType;
      final Type finalValueType = valueType;
      log.log(Level.CONFIG,
              String.format("Exception determining data type for history import %s:%s; " +
                              "historyId=%s; recordType=%s; valueType=%s",
                            historyImport, e, historyImport.getHistoryId(), finalRecordType, finalValueType),
              log.isLoggable(Level.FINE) ? e : null);
      return null;
    }
    finally
    {
      if (history != null)
      {
        history.close();
      }
    }
  }

  /**
   * Notifies the histories channel, if present, that the model upload has completed
   */
  protected void executeModelUploadCompletedCallbacks(final BCloudConnectionService ccs, final BJob job)
  {
    // Looks the histories channel up by the name "History"; if it is absent, the post-upload
    // updates are skipped.
    final BHistoriesChannel historiesChannel = (BHistoriesChannel)ccs.getChannel("History");
    if (historiesChannel != null)
    {
      try
      {
        historiesChannel.modelUploadCompleted(job);
      }
      catch (InterruptedException ex)
      {
        // An interruption is logged and swallowed, so it never affects the close result already
        // decided in closeModel.
        log.log(Level.FINE, "Update of histories channel in response to model upload was interrupted", ex);
      }
    }
    else
    {
      log.fine(() -> "No histories channel found during model upload; skipping related post-upload updates");
    }
  }

  protected static final Lexicon lex = Lexicon.make("cloudLink");
  protected static final Logger log = Logger.getLogger("cloudLink.channel.model");
  protected static final String HIST_IMPORTS_QUERY = "bql:select from driver:HistoryImport";

  /**
   * Public, mutable registries keyed by network type name; a type registered in one map must also
   * be registered in the other, or the history id lookup returns null for it.
   */
  public static final Map<String, IMakeDeviceControlPointMap> POINT_MAP_GENERATOR_MAP =
    new HashMap<String, IMakeDeviceControlPointMap>();
  public static final Map<String, IGetDeviceHistoryId> HISTORY_ID_GENERATOR_MAP =
    new HashMap<String, IGetDeviceHistoryId>();

  protected static final String DRIVERS_ROOT_ORD = "station:|slot:/";
  /**
   * Controls how often the counting loops heartbeat the job: once per 250 items processed.
   */
  protected static final int JOB_STATUS_INTERVAL = 250;
  protected static final String EBI_ID_SLOT_NAME = "id";

  public static final String NIAGARA_NETWORK_TYPE = "niagaraDriver:NiagaraNetwork";
  public static final String BACNET_NETWORK_TYPE = "bacnet:BacnetNetwork";
  public static final String EBI_NETWORK_TYPE = "ebiConnector:EbiConnectorNetwork";

  static
  {
    // Niagara strategy: queries points carrying the n:history tag that are not excluded, and keys
    // each control point by its encoded history-id tag. A repeated key throws, and an encoding
    // failure is logged at INFO and skips that point.
    POINT_MAP_GENERATOR_MAP.put(NIAGARA_NETWORK_TYPE, (job, device) -> {
      final BOrd query = BOrd.make("neql:n:history and not " + CloudLinkConstants.EXCLUDED_TAG_ID);
      final BQueryResult results = (BQueryResult)query.get(device);
      final Map<String, BControlPoint> pointIdsMap = new HashMap<>();
      int count = 0;

      try (TableCursor<BIEntity> cursor = results.cursor())
      {
        for (final BIObject result : cursor)
        {
          ++count;
          if (count % JOB_STATUS_INTERVAL == 0)
          {
            checkJobStatus(job);
          }

          if (result instanceof BControlPoint)
          {
            final BControlPoint point = (BControlPoint)result;
            final Optional<BIDataValue> histId = CloudLinkTagUtil.getTag(point, ModelConstants.HISTORY_ID);
            if (histId.isPresent())
            {
              try
              {
                final String historyId = histId.get().encodeToString();
                if (pointIdsMap.containsKey(historyId))
                {
                  throw new IllegalStateException(String.format(
                    "A duplicate control point was found for device %s, point name %s, point id %s",
                    device,
                    point.getDisplayName(null),
                    historyId));
                }
                pointIdsMap.put(historyId, point);
              }
              catch (IOException ex)
              {
                log.log(Level.INFO, "Error getting history id value", ex);
              }
            }
          }
        }
      }
      return pointIdsMap;
    });

    // BACnet strategy: keys each non-excluded proxy's parent point by the reference the helper
    // derives; a repeated reference silently replaces the earlier entry.
    POINT_MAP_GENERATOR_MAP.put(BACNET_NETWORK_TYPE, (job, device) -> {
      final Map<String, BControlPoint> pointIdsMap = new HashMap<>();
      int count = 0;
      for (final BProxyExt proxyExt : CompUtil.getDescendants(device, BProxyExt.class))
      {
        ++count;
        if (count % JOB_STATUS_INTERVAL == 0)
        {
          checkJobStatus(job);
        }
        if (!CloudLinkTagUtil.entityExcludedFromModel.test(proxyExt))
        {
          BProxyPointHelper.getReference(proxyExt).ifPresent(r -> {
              pointIdsMap.put(r, proxyExt.getParentPoint());
          });
        }
      }
      return pointIdsMap;
    });

    // EBI strategy: keys each non-excluded proxy's parent point by the proxy's own "id" slot
    // value, read through getEbiId; repeats also replace earlier entries.
    POINT_MAP_GENERATOR_MAP.put(EBI_NETWORK_TYPE, (job, device) -> {
      final Map<String, BControlPoint> pointIdsMap = new HashMap<>();
      int count = 0;
      for (final BProxyExt proxyExt : CompUtil.getDescendants(device, BProxyExt.class))
      {
        ++count;
        if (count % JOB_STATUS_INTERVAL == 0)
        {
          checkJobStatus(job);
        }
        if (!CloudLinkTagUtil.entityExcludedFromModel.test(proxyExt))
        {
          getEbiId(proxyExt).ifPresent(r -> {
            pointIdsMap.put(r, proxyExt.getParentPoint());
          });
        }
      }
      return pointIdsMap;
    });

    // The history id strategies produce keys that must match the point-map keys above for pairing:
    // long-form history ids for Niagara, helper references for BACnet, and "id" slot values for
    // EBI.
    HISTORY_ID_GENERATOR_MAP.put(NIAGARA_NETWORK_TYPE, BAbstractModelChannelConfig::getNiagaraHistoryId);

    HISTORY_ID_GENERATOR_MAP.put(BACNET_NETWORK_TYPE, (histDbConn, histImport) ->
      BHistoryImportHelper.getReference(histImport));

    HISTORY_ID_GENERATOR_MAP.put(EBI_NETWORK_TYPE, BAbstractModelChannelConfig::getEbiHistoryId);
  }

}
