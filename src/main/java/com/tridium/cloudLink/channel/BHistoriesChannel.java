/*
 * Connects the station's history database to a cloud service: it resolves a cloud id for each
 * exported history, keeps a per-history time of the last record the cloud accepted, and sends
 * newer records either as batched messages or as uploaded bulk files. Startup runs through
 * fwStarted, fwDescendantsStarted and stationStarted into initializeChannel, which rebuilds the
 * two id maps and, in update mode 0, blocks sendHistories behind timestampInitializationFuture
 * until initializeTimestampData has loaded the cloud's last timestamps. Activation is an
 * onboarding step that may run a backfill. A reconnect after a long enough outage triggers
 * activation again. The lastRecordSentTimes vector is advanced only after a send succeeds.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.history.BCloudArchiveHistoryProvider;
import com.tridium.cloudLink.history.BCloudHistoryAutoExportConfig;
import com.tridium.cloudLink.history.BCloudHistoryExportConfig;
import com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer;
import com.tridium.cloudLink.history.BHistoryUpdateMode;
import com.tridium.cloudLink.history.CompositeGetLastTimestampsResult;
import com.tridium.cloudLink.history.HistoryBatchIterator;
import com.tridium.cloudLink.history.HistoryBatchWrapper;
import com.tridium.cloudLink.history.HistoryItemBatchContainer;
import com.tridium.cloudLink.history.HistoryItemIterator;
import com.tridium.cloudLink.history.HistoryItemWrapper;
import com.tridium.cloudLink.model.ModelConstants;
import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.cloudLink.msg.GetLastTimestampsResult;
import com.tridium.cloudLink.msg.HistoryItem;
import com.tridium.cloudLink.msg.IGetHistoriesHandler;
import com.tridium.cloudLink.msg.IGetLastTimestampsHandler;
import com.tridium.cloudLink.msg.ISendBulkHistoriesHandler;
import com.tridium.cloudLink.msg.ISendHistoriesHandler;
import com.tridium.cloudLink.msg.ISendPointValuesHandler;
import com.tridium.cloudLink.msg.SendHistoriesResult;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IConnectionCallback;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.cloudLink.util.BCompletableFutureWrapper;
import com.tridium.cloudLink.util.ICloudLinkBatchContainer;
import com.tridium.history.audit.BAbstractAuditHistorySource;
import com.tridium.history.log.BLogHistoryService;
import com.tridium.util.EscUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BArchiveHistoryProviders;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.job.BJob;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BQueryResult;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.util.IFuture;

/**
 * BHistoriesChannel is the channel for histories
 */
@NiagaraType
@NiagaraProperties({
    // exports holds the export configs whose history id sets drive every pass in this class.
    // lastRecordSentTimes maps each slot-escaped encoded history id to the BAbsTime of the newest
    // record known to have been sent. It is read to choose query start times and is only ever
    // raised after a successful send.
    @NiagaraProperty(
        name = "channelType",
        type = "BString",
        defaultValue = "BString.make(CLOUD_LINK_CHANNEL_HISTORY)",
        flags = 1,
        override = true
    ),
    @NiagaraProperty(
        name = "exports",
        type = "BCloudHistoryExportConfigContainer",
        defaultValue = "new BCloudHistoryExportConfigContainer()",
        flags = 256
    ),
    @NiagaraProperty(
        name = "lastRecordSentTimes",
        type = "BVector",
        defaultValue = "new BVector()",
        flags = 5
    )
})
@NiagaraAction(
    name = "activateChannel",
    returnType = "BCompletableFutureWrapper",
    flags = 272
)
public class BHistoriesChannel
    extends BAbstractClientChannel
    implements IConnectionCallback
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    //////////////////////////////////////////////////////////////
    // Property "channelType"
    //////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>channelType</code> property.
     */
    public static final Property channelType = newProperty(1, BString.make("History"), null);

    //////////////////////////////////////////////////////////////
    // Property "exports"
    //////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>exports</code> property.
     * @see #getExports
     * @see #setExports
     */
    public static final Property exports = newProperty(256, new BCloudHistoryExportConfigContainer(), null);

    /**
     * Get the <code>exports</code> property.
     * @see #exports
     */
    public BCloudHistoryExportConfigContainer getExports() { return (BCloudHistoryExportConfigContainer)get(exports); }

    /**
     * Set the <code>exports</code> property.
     * @see #exports
     */
    public void setExports(BCloudHistoryExportConfigContainer v) { set(exports, v, null); }

    //////////////////////////////////////////////////////////////
    // Property "lastRecordSentTimes"
    //////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>lastRecordSentTimes</code> property.
     * @see #getLastRecordSentTimes
     * @see #setLastRecordSentTimes
     */
    public static final Property lastRecordSentTimes = newProperty(5, new BVector(), null);

    /**
     * Get the <code>lastRecordSentTimes</code> property.
     * @see #lastRecordSentTimes
     */
    public BVector getLastRecordSentTimes() { return (BVector)get(lastRecordSentTimes); }

    /**
     * Set the <code>lastRecordSentTimes</code> property.
     * @see #lastRecordSentTimes
     */
    public void setLastRecordSentTimes(BVector v) { set(lastRecordSentTimes, v, null); }

    //////////////////////////////////////////////////////////////
    // Action "activateChannel"
    //////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>activateChannel</code> action.
     * @see #activateChannel()
     */
    public static final Action activateChannel = newAction(272, null);

    /**
     * Invoke the <code>activateChannel</code> action.
     * @see #activateChannel
     */
    public BCompletableFutureWrapper activateChannel() { return (BCompletableFutureWrapper)invoke(activateChannel, null, null); }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BHistoriesChannel.class);

    /**
     * Pending while the last timestamp data is being initialized; sending histories waits on it.
     */
    protected volatile CompletableFuture<Void> timestampInitializationFuture;

///////////////////////////////////////////////////////////////////////////////////
// Instance Fields Declaration
///////////////////////////////////////////////////////////////////////////////////
    /**
     * Whether the last timestamp data has been initialized.
     */
    private boolean timestampsInitialized;

    /**
     * Counter for number of initialization retries attempted.
     */
    private int initRetries;

    /**
     * A scheduler for channel activation and timestamp initialization tasks
     */
    private ScheduledExecutorService scheduler;

    /**
     * Map of history Ids to cloud Ids.
     */
    private Map<BHistoryId, String> cloudIdMap;

    /**
     * Map of cloud Ids to history Ids.
     */
    private Map<String, BHistoryId> historyIdMap;

    /**
     * The time that this channel disconnected from the cloudLink service. May be NULL if indeterminate or connected.
     */
    private BAbsTime disconnectTime;

    /**
     * A map of HistoryId to BHistoryImport
     */
    private Map<BHistoryId, BHistoryImport> historyImportMap;

    /**
     * A map of HistoryId to BControlPoint
     */
    private Map<BHistoryId, BControlPoint> controlPointMap;

    /**
     * Previous value of the onboarding flag in the BIHistoryChannelConfig just prior to the start of a model upload.
     * Inactive/null when a model upload is not in process.
     */
    private Boolean onboardingModeAtModelUploadStart;

///////////////////////////////////////////////////////////////////////////////////
// Managed Methods
///////////////////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    public Type[] getServiceTypes() {
        // Registers this channel under its own type only.
        return new Type[]{TYPE};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changed(Property p, Context cx)
    {
        // The superclass handles the change first. A stopped channel then ignores it, because the
        // scheduler and the id maps may not exist yet.
        super.changed(p, cx);
        if (!isRunning())
        {
            return;
        }

        if (p.equals(enabled))
        {
            if (isOperational())
            {
                // Re-enabling the channel retries timestamp loading only if it has not already
                // succeeded. It also requires update mode 0, whose getLastTimestamps branch reads
                // the local vector, and a registered authenticator for the get-last-timestamps
                // operation, which is needed to ask the cloud.
                if (!timestampsInitialized && ((BIHistoryChannelConfig)getChannelConfig()).getUpdateMode().getOrdinal() == 0 &&
                    getChannelConfig().getAuthenticator(IGetLastTimestampsHandler.getOperationId()).isRegistered())
                {
                    initializeTimestampData();
                }
            }
        }
    }

    /**
     * Handle the started callback.
     */
    @Override
    protected void fwStarted()
    {
        super.fwStarted();
        // don't do anything if the cloud connection service is in fatal fault.
        if (getConnectionService().map(ccs -> ccs.isFatalFault()).orElse(true))
        {
            // A missing connection service counts as fatal here (orElse(true)). In that case the
            // scheduler and the id maps stay null, and later code relying on them is skipped or
            // guarded.
            return;
        }
        // The pool has one core thread, so timeouts, the async completion of timestamp loading
        // with its retry sleeps, and queued activations run one after another at minimum priority.
        scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(r);
                t.setName("cloudLink.channel.history");
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
        // Both maps start empty on each start. updateCloudId fills them as a matched pair, so
        // cloud id to history id lookups stay the inverse of history id to cloud id lookups.
        cloudIdMap = new HashMap<>();
        historyIdMap = new HashMap<>();
        // Runs after the maps exist. It throws IllegalStateException if the connection service
        // cannot be found, although the fatal-fault check above has already returned in that case.
        ensureArchiveHistoryProvider();
    }

    /**
     * On fw stopped, stop any running tasks
     */
    @Override
    protected void fwStopped()
    {
        super.fwStopped();
        if (scheduler != null)
        {
            // shutdownNow interrupts the running task. A retry sleeping in initializeTimestampData
            // then restores the interrupt flag and returns without retrying.
            scheduler.shutdownNow();
        }
    }

    /**
     * Handle the descendants started callback.
     */
    @Override
    protected void fwDescendantsStarted()
    {
        super.fwDescendantsStarted();
        // don't do anything if the cloud connection service is in fatal fault.
        if (getConnectionService().map(ccs -> ccs.isFatalFault()).orElse(true))
        {
            return;
        }
        // The work waits until the connection service reports it is ready, because building
        // messages needs its handler factories and the channel config's transports.
        getConnectionService().ifPresent(ccs -> ccs.registerForConnectionServiceReady(() ->
        {
            if (Sys.isStationStarted())
            {
                // If the station is already running, stationStarted will not be called again, so
                // initialization has to happen here.
                initializeChannel();
            }
            else
            {
                // During station startup only the gate future is created, so that any
                // sendHistories call made before stationStarted waits rather than sending from
                // stale timestamps. stationStarted then runs the full initialization.
                if (((BIHistoryChannelConfig)getChannelConfig()).getUpdateMode().getOrdinal() == 0 &&
                    getChannelConfig().getAuthenticator(IGetLastTimestampsHandler.getOperationId()).isRegistered())
                {
                    // sending histories waits on this future until the timestamp data is initialized
                    timestampInitializationFuture = new CompletableFuture<>();
                }
            }
            // Register for connection callbacks from the send histories transport.
            registerCallbacks();
        }));
    }

    /**
     * When the station has finished starting, ensure the channel is initialized.
     */
    @Override
    public void stationStarted()
        throws Exception
    {
        super.stationStarted();
        // Runs the same initialization as the ready callback. Both paths check for a fatal fault
        // before doing anything.
        initializeChannel();
    }

    /**
     * Handle the action.
     */
    @Override
    public IFuture post(Action action, BValue argument, Context cx)
    {
        if (activateChannel.equals(action))
        {
            // Only one activation is queued at a time. The action always returns null, so the
            // caller of post never sees the activation's future. A channel that did not start its
            // work (no scheduler: the service was in fatal fault or missing) activates nothing.
            if (scheduler != null && isActivating.compareAndSet(false, true))
            {
                // doActivateChannel runs later on the scheduler thread. The
                // BCompletableFutureWrapper it returns is discarded on this path.
                scheduler.execute(this::doActivateChannel);
            }
            return null;
        }
        return super.post(action, argument, cx);
    }

    /**
     * When the station has finished starting, send 
     * a last timestamp request, for this history channel, if that request is appropriate
     */
    protected void initializeChannel()
    {
        // don't do anything if the cloud connection service is in fatal fault.
        if (getConnectionService().map(ccs -> ccs.isFatalFault()).orElse(true))
        {
            return;
        }
        // While onboarding, cloud ids are left unresolved here. doActivateChannel resolves them
        // when onboarding ends.
        if (!((BIHistoryChannelConfig)getChannelConfig()).getOnboarding())
        {
            // The set merges the history ids of every export config, so a history listed by two
            // configs is resolved only once.
            Set<BHistoryId> historyIdSet = new HashSet<>();
            BCloudHistoryExportConfig[] configs = getExports().getChildren(BCloudHistoryExportConfig.class);

            for(BCloudHistoryExportConfig config : configs)
            {
                historyIdSet.addAll(config.getHistoryIdSet());
            }

            BHistoryDatabase histDb = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
            // try-with-resources closes the connection once the cloud ids are resolved, before any
            // cloud request is made.
            try (HistorySpaceConnection histDbConn = histDb.getDbConnection(null))
            {
                updateCloudIds(historyIdSet, histDbConn);
            }
        }

        // The gate is created even when the channel is not operational. In that case it stays
        // pending until the changed handler starts initializeTimestampData after the channel is
        // re-enabled.
        if (((BIHistoryChannelConfig)getChannelConfig()).getUpdateMode().getOrdinal() == 0 &&
            getChannelConfig().getAuthenticator(IGetLastTimestampsHandler.getOperationId()).isRegistered())
        {
            // sending histories waits on this future until the timestamp data is initialized
            timestampInitializationFuture = new CompletableFuture<>();

            if (isOperational())
            {
                // Builds and enqueues the get-last-timestamps requests. Completion is handled
                // asynchronously on the scheduler.
                initializeTimestampData();
            }
        }
    }

    /**
     * Updates the status of the export configs of the history config containers of this channel
     */
    @Override
    protected void propagateStatus()
    {
        // Status is pushed down to each export config, so a config's disabled status reflects the
        // channel's state. needBackfill and createBackfill skip disabled configs.
        super.propagateStatus();

        // Each direct child of type BCloudHistoryExportConfigContainer is visited, which includes
        // the exports property.
        BCloudHistoryExportConfigContainer[] containers = getChildren(BCloudHistoryExportConfigContainer.class);

        for(BCloudHistoryExportConfigContainer container : containers)
        {
            BCloudHistoryExportConfig[] exportConfigs = container.getChildren(BCloudHistoryExportConfig.class);

            for(BCloudHistoryExportConfig exportConfig : exportConfigs)
            {
                exportConfig.updateStatus();
            }
        }
    }

    /**
     * Ensures that an archive history provider for the cloud service
     * this channel is a part of is installed.
     */
    private void ensureArchiveHistoryProvider()
    {
        {
            try
            {
                // Without the historyArchive feature nothing is installed and the method returns
                // quietly after a config-level log message.
                Sys.getLicenseManager().getFeature("tridium", "historyArchive").check();
            }
            catch (FeatureNotLicensedException ex)
            {
                log.config("Archive history provider not licensed, not installing cloudArchiveHistoryProvider");
                return;
            }
        }
        BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
        BCloudConnectionService ccs = (BCloudConnectionService)this.getConnectionService()
            .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."));
        BArchiveHistoryProviders providers = historyService.getArchiveHistoryProviders();
        // An existing provider counts only if its ord resolves to this same connection service
        // instance. Providers whose ord cannot be resolved are logged and treated as non-matching,
        // so they do not stop a new provider from being added.
        if (Arrays.stream(providers.getChildren(BCloudArchiveHistoryProvider.class))
            .noneMatch(provider -> {
                try
                {
                    return provider.getCloudConnectionService().get() == ccs;
                }
                catch (UnresolvedException ex)
                {
                    log.info(() -> "Unable to resolve cloudConnectionService for " + provider.getName());
                    return false;
                }
            }))
        {
            BCloudArchiveHistoryProvider provider = new BCloudArchiveHistoryProvider();
            provider.setCloudConnectionService(ccs.getOrdInSession());
            provider.setEnabled(true);
            // The trailing '?' asks the component framework to make the slot name unique, so
            // adding the provider does not clash with an existing child of the same name.
            providers.add(lex.get("history.cloudArchiveHistoryProviderName") + '?', provider);
        }
    }

///////////////////////////////////////////////////////////////////////////////////
// Public Methods
///////////////////////////////////////////////////////////////////////////////////

    /**
     * Send history data.
     * @param historyIds the list of histories to send
     * @return a future which will return the total number of records sent
     */
    public CompletableFuture<Integer> sendHistories(List<BHistoryId> historyIds)
    {
        // A non-operational channel fails the returned future instead of throwing, so callers
        // handle all failures through the future.
        if (!isOperational())
        {
            log.warning("send histories: channel is not operational.");
            return sendHistoriesFailureMessage("History channel is not operational");
        }

        // check to see if the timestampInitializationFuture is populated and is not done.
        // if so, wait on that one,
        if (timestampInitializationFuture != null && !timestampInitializationFuture.isDone())
        {
            // If timestamps are still loading, the request is parked. When the gate completes,
            // with or without an error, this same method is called again and its outcome is copied
            // into sendFuture.
            CompletableFuture<Integer> sendFuture = new CompletableFuture<>();

            // perform the send histories data
            timestampInitializationFuture.whenComplete((result, error) ->
            {
                // The recursive call sees a completed or null gate and takes the sending branch,
                // or waits again if a newer gate has replaced the old one.
                sendHistories(historyIds).whenComplete((res,err) ->
                {
                    if(err != null)
                    {
                        sendFuture.completeExceptionally(err);
                    }
                    else
                    {
                        sendFuture.complete(res);
                    }
                });
            });
            return sendFuture;

        }
        else
        {
            BChannelConfig config = getChannelConfig();
            // Nothing new is sent while earlier send-histories messages are still queued. This
            // keeps lastRecordSentTimes from being used to pick start times before those earlier
            // sends have finished.
            if (!config.isQueueEmpty(ISendHistoriesHandler.getOperationId()))
            {
                log.info("pending history messages exist, skipping sendHistories");
                return sendHistoriesFailureMessage("Send histories was skipped as there are pending history messages");
            }
            BHistoryDatabase historyDb = getHistoryDb();
            if(historyDb == null)
            {
                log.warning("send histories: unable to get history db.");
                return sendHistoriesFailureMessage("Unable to get history database.");
            }

            try (HistoryDatabaseConnection conn = historyDb.getDbConnection(null))
            {
                //perform the send histories data
                Map<BHistoryId, BITable<BHistoryRecord>> historyMap = new HashMap<>();

                // Only histories that exist and resolve to a cloud id are sent. If none qualify,
                // the result is 0 records rather than a failure.
                List<BHistoryId> historyIdsToSend = updateCloudIds(historyIds, conn);
                if(historyIdsToSend.isEmpty())
                {
                    return CompletableFuture.completedFuture(0);
                }

                // only get histories in the timestamp map
                Map<BHistoryId, BAbsTime> lastTimestamps = getLastTimestamps(historyIdsToSend);

                // getLastTimestamps guarantees an entry for every requested id, using
                // BAbsTime.NULL when nothing is known, so every qualifying history gets a query.
                for (Map.Entry<BHistoryId, BAbsTime> entry : lastTimestamps.entrySet())
                {
                    BHistoryId historyId = entry.getKey();
                    BAbsTime ts = entry.getValue();

                    BIHistory history = conn.getHistory(historyId);

                    // The query starts 1 ms after the last sent time and has no end. For example,
                    // a last sent time of 10:00:00.000 returns records from 10:00:00.001 on, so
                    // the record already sent is not sent again.
                    BITable<BHistoryRecord> table = conn.timeQuery(history, ts.add(BRelTime.make(1)), null);

                    historyMap.put(historyId, table);
                }

                // The iterator receives the system id, a read-only view of the per-history record
                // tables and the shared cloudIdMap, so it can tag each item with its cloud id.
                HistoryItemIterator historyItemIterator = new HistoryItemIterator(
                    ((BIHistoryChannelConfig) getChannelConfig()).getSystemId(), Collections.unmodifiableMap(historyMap), cloudIdMap);

                if (historyItemIterator.hasNext())
                {
                    return sendHistoriesData(historyItemIterator);
                }
                else
                {
                    return CompletableFuture.completedFuture(0);
                }
            }
        }
    }

    /**
     * Get the last timestamps for a list of histories.
     * @param historyIds the history ids to get last timestamps for
     * @return the last timestamps for the given history ids.
     */
    public Map<BHistoryId, BAbsTime> getLastTimestamps(List<BHistoryId> historyIds)
    {
        // Update mode 0 answers from the local lastRecordSentTimes vector. Mode 1 blocks on a
        // get-last-timestamps round trip to the cloud. Any other ordinal yields only the NULL
        // defaults added at the end.
        BHistoryUpdateMode mode = ((BIHistoryChannelConfig)getChannelConfig()).getUpdateMode();
        Map<BHistoryId, BAbsTime> tsMap;
        switch (mode.getOrdinal())
        {
            case 0:
            {
                log.log(Level.FINEST, "History Update Mode is set to Publish & Subscribe");
                BVector lastSent = getLastRecordSentTimes();
                tsMap = new HashMap<>();
                // Only ids that already have a slot in the vector are copied. The value is cast to
                // BAbsTime, so the vector must hold only BAbsTime values under these keys.
                historyIds.stream().filter(hi -> lastSent.getSlot(EscUtil.slot.escape(hi.encodeToString())) != null)
                    .forEach(hi ->
                    {
                        BAbsTime time = tsMap.put(hi, lastSent.get(EscUtil.slot.escape(hi.encodeToString())).as(BAbsTime.class));
                    });
                break;
            }
            case 1:
            {
                log.log(Level.FINEST, "History Update Mode is set to Client & Server");
                // Histories without a cloud id are not asked about. If none remain, the cloud is
                // not contacted at all.
                Set<String> cloudIds = historyIds.stream()
                    .filter(h -> cloudIdMap.containsKey(h))
                    .map(h -> cloudIdMap.get(h))
                    .collect(Collectors.toSet());
                // join() blocks the caller until every reply arrives and rethrows a failure as
                // CompletionException. Returned cloud ids are mapped back through historyIdMap, or
                // parsed as history ids when not mapped. Collectors.toMap throws
                // IllegalStateException if two replies map to the same history id.
                tsMap = cloudIds.isEmpty() ? new HashMap<>()
                    : getLastTimestampsData(cloudIds).join().getLastTimestamps().entrySet().stream()
                        .collect(Collectors.toMap(e ->
                            historyIdMap.containsKey(e.getKey()) ? historyIdMap.get(e.getKey()) : BHistoryId.make(e.getKey()),
                            e -> e.getValue()));
                break;
            }
            default:
            {
                log.log(Level.WARNING, String.format("History Update Mode of %s is unknown.", mode.getOrdinal()));
                // Collections.emptyMap() is immutable, so the putIfAbsent below throws
                // UnsupportedOperationException on this path whenever historyIds is not empty.
                tsMap = Collections.emptyMap();
                break;
            }
        }

        // for cases where we have a null ts/reconnect, ensure we have a value in this map.
        historyIds.forEach(id ->
        {
            // BAbsTime.NULL marks "no known last time". For example, requesting ids A and B with
            // only A known returns A with its time and B with NULL.
            BAbsTime time = tsMap.putIfAbsent(id, BAbsTime.NULL);
        });
        return tsMap;
    }

    public GetHistoriesResult.RecordsWithContext getHistories(
        BHistoryId historyId,
        BAbsTime start,
        BAbsTime end,
        boolean descending,
        int maxRecordCount,
        boolean requestPrevRecord,
        boolean requestNextRecord)
    {
        // Blocks on a single get-histories request. The reply is indexed first by this channel's
        // system id and then by history id.
        Map<BHistoryId, GetHistoriesResult.RecordsWithContext> historiesMap =
            getHistoriesData(historyId, start, end, descending, maxRecordCount,
                requestPrevRecord, requestNextRecord).join().getHistoriesMap().get(((BIHistoryChannelConfig)getChannelConfig()).getSystemId());

        if(historiesMap != null)
        {
            GetHistoriesResult.RecordsWithContext historyRecords = historiesMap.get(historyId);
            if(historyRecords != null)
            {
                return historyRecords;
            }
        }
        // A missing system entry or a missing history gives an empty record list with a count
        // context of 0, never null.
        Context emptyContext = GetHistoriesResult.makeHistoryQueryResultCountContext(null, 0);
        return new GetHistoriesResult.RecordsWithContext(Collections.emptyList(), emptyContext);
    }

    public BCompletableFutureWrapper doActivateChannel()
    {
        try
        {
            // Activation only proceeds in onboarding mode. Otherwise the returned future fails at
            // once, and the failure is logged at info level.
            final BChannelConfig channelConfig = getChannelConfig();
            CompletableFuture<Void> resultFuture = new CompletableFuture<>();
            if (!((BIHistoryChannelConfig) channelConfig).getOnboarding())
            {
                log.info("Activate channel is an onboarding action and channel is not in onboarding mode, exiting.");
                resultFuture.completeExceptionally(new Exception("history channel not in onboarding mode"));
                return BCompletableFutureWrapper.make(resultFuture);
            }
            log.info("Activating history channel");
            //update cloudids if onboarding
            Set<BHistoryId> historyIdSet = new HashSet<>();
            // Cloud ids are resolved here because initializeChannel skips that step while
            // onboarding is on.
            BCloudHistoryExportConfig[] configs = getExports().getChildren(BCloudHistoryExportConfig.class);
            for (BCloudHistoryExportConfig config : configs)
            {
                historyIdSet.addAll(config.getHistoryIdSet());
            }

            BHistoryDatabase histDb = ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase();
            try (HistorySpaceConnection histDbConn = histDb.getDbConnection(null))
            {
                updateCloudIds(historyIdSet, histDbConn);
            }
            //request backfill if needed
            if (needBackfill())
            {
                log.info("Performing history records backfill. It may take a while to upload all the records. Wait for the backfill to complete.");
                // Success and failure of the backfill are both written to the channel config's
                // backfill status with the current time. resultFuture then carries the outcome to
                // the caller.
                createBackfill().whenComplete((result, err) ->
                {
                    if (err != null)
                    {
                        ((BIHistoryChannelConfig) channelConfig).setBackfillStatus(
                            lex.getText("history.backfill.failed", new Object[]{BAbsTime.now().encodeToString()}));
                        log.log(Level.WARNING, "History records backfill failed", (log.isLoggable(Level.FINE) ? err : null));
                        resultFuture.completeExceptionally(err);
                    }
                    else
                    {
                        ((BIHistoryChannelConfig) channelConfig).setBackfillStatus(
                            lex.getText("history.backfill.completed", new Object[]{BAbsTime.now().encodeToString()}));
                        log.info("History records backfill completed successfully");
                        resultFuture.complete((Void) result);
                    }
                });
            }
            else
            {
                resultFuture.complete(null);
            }

            // Onboarding is switched off whether or not the backfill succeeded, so a failed
            // backfill still ends onboarding.
            resultFuture.whenComplete((result, err) ->
            {
                ((BIHistoryChannelConfig) channelConfig).setOnboarding(false);
                log.info("History channel activated");
            });

            return BCompletableFutureWrapper.make(resultFuture);
        }
        finally
        {
            // The flag is cleared as soon as this method returns, not when the backfill completes,
            // so a later post of activateChannel can queue another activation while a backfill is
            // still uploading.
            isActivating.set(false);
        }
    }

    public BIHistory getHistory(String cloudId)
    {
        // Null or empty cloud ids return null without touching the database.
        if (cloudId == null || cloudId.isEmpty())
        {
            log.config("getHistory called with null or empty cloudId");
            return null;
        }
        // Mapped cloud ids win. Otherwise the cloud id is parsed as a history id, which covers
        // histories whose cloud id is their encoded history id.
        BHistoryId historyId = historyIdMap.get(cloudId);
        if (historyId == null)
        {
            try
            {
                historyId = BHistoryId.make(cloudId);
            }
            catch (SyntaxException ex)
            {
                log.log(Level.CONFIG, "CloudId not found and unable to convert provided id into a historyId",
                    (log.isLoggable(Level.FINE) ? ex : null));
                return null;
            }
        }
        // getHistory on the connection is used as is, so a history id with no history yields
        // whatever that call returns.
        BHistoryDatabase historyDb = getHistoryDb();
        try (HistoryDatabaseConnection conn = historyDb.getDbConnection(null))
        {
            BIHistory history = conn.getHistory(historyId);
            return history;
        }
    }

    public void modelUploadStarted()
    {
        // If there is no history config, onboardingModeAtModelUploadStart stays null, so
        // modelUploadCompleted and modelUploadFailed leave onboarding as it is.
        BIHistoryChannelConfig historyChannelConfig = (BIHistoryChannelConfig)getChannelConfig();
        if (historyChannelConfig == null)
        {
            log.fine("Unable to find history channel config during model upload; skipping related pre-upload updates");
            return;
        }
        // Saves the earlier onboarding state and forces onboarding on for the whole upload. This
        // keeps initializeChannel and initializeTimestampData from resolving ids or starting a
        // backfill mid-upload.
        onboardingModeAtModelUploadStart = historyChannelConfig.getOnboarding();
        historyChannelConfig.setOnboarding(true);
    }

    public void modelUploadCompleted(BJob job)
        throws InterruptedException
    {
        // checkJobStatus is called before any work, so a job that should stop leaves this method
        // before the exclusion lists or cloud ids are changed.
        BAbstractModelChannelConfig.checkJobStatus(job);
        job.log().message("cloudLink", "history.export.modelChanged.start");

        BCloudHistoryAutoExportConfig autoExport = getExports().getAutoExport();
        // The excluded-id vectors are refreshed first. updateCloudIds below then adds or removes
        // the no-cloud-id exclusion for each history.
        autoExport.updateExcludedHistoryIdsVectors(job);

        Set<BHistoryId> historyIdSet = new HashSet<>();
        BCloudHistoryExportConfig[] configs = getExports().getChildren(BCloudHistoryExportConfig.class);

        for(BCloudHistoryExportConfig config : configs)
        {
            historyIdSet.addAll(config.getHistoryIdSet());
        }

        BHistoryDatabase histDb = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
        try (HistorySpaceConnection histDbConn = histDb.getDbConnection(null))
        {
            updateCloudIds(historyIdSet, histDbConn);
        }

        // Each reason is tested on its own, so one excluded history can count toward more than one
        // of the three totals.
        int historiesExcludedByTag = 0;
        int historiesExcludedByManager = 0;
        int historiesExcludedNoCloudId = 0;
        BVector excludedHistoryIds = autoExport.getExcludedHistoryIds();
        for (Property p : excludedHistoryIds.getPropertiesArray())
        {
            BValue value = excludedHistoryIds.get(p);
            // Entries that are not BInteger are skipped and counted in no total.
            if (!(value instanceof BInteger))
            {
                continue;
            }
            int exclusionReason = ((BInteger)value).getInt();
            // exclusion reasons: 1 = by tag, 2 = by manager, 4 = no cloud id
            if (BCloudHistoryAutoExportConfig.isExcludedForReason(exclusionReason, 1))
            {
                historiesExcludedByTag++;
            }
            if (BCloudHistoryAutoExportConfig.isExcludedForReason(exclusionReason, 2))
            {
                historiesExcludedByManager++;
            }
            if (BCloudHistoryAutoExportConfig.isExcludedForReason(exclusionReason, 4))
            {
                historiesExcludedNoCloudId++;
            }
        }
        job.log().message("cloudLink", "history.export.modelChanged.historiesExcludedByTag.number", Integer.toString(historiesExcludedByTag));
        job.log().message("cloudLink", "history.export.modelChanged.historiesExcludedNoCloudId.number", Integer.toString(historiesExcludedNoCloudId));
        job.log().message("cloudLink", "history.export.modelChanged.historiesExcludedByManager.number", Integer.toString(historiesExcludedByManager));

        job.log().message("cloudLink", "history.export.modelChanged.finish");
        // If onboarding was off before the upload, activation runs synchronously on the calling
        // job thread. It turns onboarding off again once any backfill finishes. If onboarding was
        // already on, it stays on.
        if (onboardingModeAtModelUploadStart != null)
        {
            if (!onboardingModeAtModelUploadStart)
            {
                doActivateChannel();
            }
            onboardingModeAtModelUploadStart = null;
        }
    }

    public void modelUploadFailed()
    {
        // Restores the pre-upload onboarding state in the same way as a completed upload, but
        // without updating exclusions or cloud ids.
        if (onboardingModeAtModelUploadStart != null)
        {
            if (!onboardingModeAtModelUploadStart)
            {
                doActivateChannel();
            }
            onboardingModeAtModelUploadStart = null;
        }
    }

///////////////////////////////////////////////////////////////////////////////////
// Private Methods
///////////////////////////////////////////////////////////////////////////////////
    /**
     * Method to start timestamp data initialization.
     */
    protected void initializeTimestampData()
    {
        // With no mapped cloud ids there is nothing to ask the cloud, so the gate is released and
        // initialization counts as done at once.
        if (cloudIdMap.isEmpty())
        {
            if (timestampInitializationFuture != null)
            {
                timestampInitializationFuture.complete(null);
                timestampInitializationFuture = null;
            }
            timestampsInitialized = true;
            return;
        }

        // Fail the request if no response arrives within a minute so that it can be retried.
        CompletableFuture<GetLastTimestampsResult> future = getLastTimestampsData(cloudIdMap.values());
        // After one minute the request future is failed with a TimeoutException so that the retry
        // path runs. If a reply has already arrived, completeExceptionally has no effect.
        scheduler.schedule(() ->
            future.completeExceptionally(new TimeoutException("get timestamps call timed out")), 
        1, TimeUnit.MINUTES);
        
        // The handler runs on the scheduler's single thread, so retries, their sleeps and the
        // vector updates do not run on the transport's thread.
        future.whenCompleteAsync((result, err) ->
        {
            if (err != null)
            {
                // initRetries is incremented before the delay is computed, so the retries wait 5,
                // 10, 15, 20 and 25 seconds. After five failed retries the sixth failure gives up.
                if (initRetries++ < MAX_INIT_RETRIES)
                {
                    try
                    {
                        Thread.sleep(initRetries * RETRY_DELAY);
                    }
                    catch(InterruptedException ignored)
                    {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    // The retry is a new full request over all current cloud ids, with its own
                    // one-minute timeout.
                    initializeTimestampData();
                }
                else
                {
                    // After the retries run out, senders are released anyway.
                    // timestampsInitialized stays false, so re-enabling the channel through
                    // changed starts loading again.
                    log.log(Level.WARNING, "Max retry attempt of Initialize Timestamp Data reached", err);
                    // still want to complete with a null value at this point.
                    if (timestampInitializationFuture != null)
                    {
                        timestampInitializationFuture.complete(null);
                    }
                    timestampInitializationFuture = null;
                }
            }
            else
            {
                // Cloud timestamps overwrite local values even when they are older, because the
                // cloud's view is taken as authoritative here. A failure on one entry is logged
                // and the remaining entries are still applied.
                BVector lastSent = getLastRecordSentTimes();
                for (Map.Entry<String, BAbsTime> entry : result.getLastTimestamps().entrySet())
                {
                    try
                    {
                        BHistoryId historyId = historyIdMap.get(entry.getKey());
                        // Slot keys are the escaped encoded history id. If a cloud id is not
                        // mapped, the cloud id itself is escaped, and that key will not match
                        // later lookups by history id.
                        String id = EscUtil.slot.escape(historyId != null ? historyId.encodeToString() : entry.getKey());
                        if (lastSent.getSlot(id) == null)
                        {
                            lastSent.add(id, entry.getValue());
                        }
                        else
                        {
                            lastSent.set(id, entry.getValue());
                        }
                    }
                    catch (Exception ex)
                    {
                        log.log(Level.INFO, "error updating timestamps", ex);
                    }
                }
                BIHistoryChannelConfig channelConfig = (BIHistoryChannelConfig) getChannelConfig();
                // Backfill is skipped while onboarding, because activation will perform it. The
                // gate stays closed until the backfill finishes, so regular sends do not overlap
                // the bulk upload.
                if (!channelConfig.getOnboarding() && needBackfill())
                {
                    log.info("Performing history records backfill. It may take a while to upload all the records. Wait for the backfill to complete.");
                    // The gate is released and initialization is marked done whether the backfill
                    // succeeds or fails. Only the status text differs.
                    this.createBackfill().whenComplete((backfillResult, backfillErr) ->
                    {
                        if (backfillErr != null)
                        {
                            channelConfig.setBackfillStatus(lex.getText("history.backfill.failed", new Object[]{BAbsTime.now().encodeToString()}));
                            log.log(Level.WARNING, "History records backfill failed", (log.isLoggable(Level.FINE) ? backfillErr : null));
                        }
                        else
                        {
                            channelConfig.setBackfillStatus(lex.getText("history.backfill.completed", new Object[]{BAbsTime.now().encodeToString()}));
                            log.info("History records backfill completed successfully");
                        }
                        // once it is completed, remove the hold on sending messages.
                        if (timestampInitializationFuture != null)
                        {
                            timestampInitializationFuture.complete(null);
                        }
                        timestampInitializationFuture = null;
                        timestampsInitialized = true;
                    });
                }
                else
                {
                    // once it is completed, remove the hold on sending messages.
                    if (timestampInitializationFuture != null)
                    {
                        timestampInitializationFuture.complete(null);
                    }
                    timestampInitializationFuture = null;
                    timestampsInitialized = true;
                }
            }
        }, scheduler);
    }

    /**
     * Send the history data to the cloud.
     * @param historyItems iterator for batches of history item messages to send.
     * @return a composite future for all of the message send responses.
     */
    private CompletableFuture<Integer> sendHistoriesData(HistoryItemIterator historyItems)
    {
        // A config problem or an empty iterator is thrown as IllegalStateException. It is not
        // returned as a failed future, so it reaches the caller of sendHistories directly.
        checkChannelConfig(SEND_HISTORIES_ERROR, historyItems).ifPresent(s ->
        {
            throw new IllegalStateException(s);
        });

        BChannelConfig config = getChannelConfig();
        BAbstractTransport transport = config.getTransport(ISendHistoriesHandler.getOperationId());

        // The handler factory is chosen by platform type and by the transport type configured for
        // send-histories, so the message format follows that transport.
        BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)
            getConnectionService()
                .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
                .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
                .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

        CompletableFuture<Integer> result = new CompletableFuture<>();

        ISendHistoriesHandler messageHandler = msgFactory.getMessageHandler(ISendHistoriesHandler.class, config);

        // used to build the batches
        ICloudLinkBatchContainer<HistoryBatchWrapper, HistoryItemWrapper> batchContainer =
            new HistoryItemBatchContainer(config.getMaxMessageSize(ISendHistoriesHandler.getOperationId()), messageHandler::toMessage, messageHandler::add);

        List<CompletableFuture<SendHistoriesResult>> sendFutures = new ArrayList<>();

        // build using iterator batches
        HistoryBatchIterator<HistoryBatchWrapper> batches = new HistoryBatchIterator<>(historyItems, batchContainer);

        // Create a task/request and enqueue it over the connection.
        batches.forEachRemaining(b ->
        {
            // resp carries the typed result. requestFuture is the transport-facing future the
            // handler links to it and hands to the message wrapper along with the retry count.
            CompletableFuture<SendHistoriesResult> resp = new CompletableFuture<>();
            CompletableFuture<IMessageResponse> requestFuture = messageHandler.getFuture(resp);

            MessageWrapper<IMessage> wrapper = new MessageWrapper<>(b.getMessage(), requestFuture, transport.getMessageRetries());
            config.enqueueMessage(ISendHistoriesHandler.getOperationId(), wrapper);

            // If enqueueMessage has already failed the request, the transport is not notified for
            // that batch.
            if (resp.isCompletedExceptionally())
            {
                // exceptionally runs at once because resp is already complete. A full transport
                // queue aborts the iterator so no further batches are built. resp itself stays
                // failed, so the whole send still fails.
                resp.exceptionally(err ->
                {
                    if (err instanceof IOException && err.getMessage().contains("Transport Queue is full, try again later."))
                    {
                        batches.abort();
                    }
                    return null;
                });
                sendFutures.add(resp);
                return;
            }

            // The transport is notified once per enqueued batch.
            transport.notifyPending();

            // Only publish/subscribe mode keeps the local vector. In the other mode the cloud is
            // asked for last timestamps instead.
            if (((BIHistoryChannelConfig)getChannelConfig()).getUpdateMode() == BHistoryUpdateMode.PubSub)
            {
                resp.whenComplete((response, err) ->
                {
                    if (err == null)
                    {
                        // Update the last sent time only on success
                        BVector lastSent = getLastRecordSentTimes();
                        for (Map.Entry<String, BAbsTime> entry : b.getMessageLastTimes().entrySet())
                        {
                            String key = EscUtil.slot.escape(entry.getKey());
                            if (lastSent.getSlot(key) == null)
                            {
                                lastSent.add(key, entry.getValue());
                            }
                            else
                            {
                                // Times only move forward. If batches finish out of order, for
                                // example one ending 10:05 completing after one ending 10:10, the
                                // slot keeps 10:10.
                                if (lastSent.get(key).as(BAbsTime.class).getMillis() < entry.getValue().getMillis())
                                {
                                    lastSent.set(key, entry.getValue());
                                }
                            }
                        }
                    }
    
                });
            }

            sendFutures.add(resp);
        });

        // allOf fails if any batch fails. The record count below is computed only after all
        // batches have succeeded.
        CompletableFuture<Void> allReqs = CompletableFuture.allOf(sendFutures
            .toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY));

        allReqs.whenComplete((resp, err) ->
        {
            if (err != null)
            {
                result.completeExceptionally(err);
            }
            else
            {
                // join does not block here, since allOf guarantees every future is already
                // complete.
                int recordCount =
                    sendFutures.stream().mapToInt(f -> f.join().getRecordCount()).sum();
                result.complete(recordCount);
            }
        });
        return result;
    }

    /**
     * Retreives the last timestamps from the cloud service
     * @param historyIds the list of history ids to get the timestamps for
     * @return a result containing the last timestamps for the history ids
     */
    protected CompletableFuture<GetLastTimestampsResult> getLastTimestampsData(Collection<String> historyIds)
    {
        // Config errors or an empty id collection come back as a failed future rather than an
        // exception.
        CompletableFuture<GetLastTimestampsResult> result = new CompletableFuture<>();

        log.log(Level.FINEST, "Checking channel config before getting the last timestamps.");
        Optional<String> errMsg = checkChannelConfig(GET_LAST_TIMESTAMPS_ERROR, historyIds.iterator());
        if (errMsg.isPresent())
        {
            result.completeExceptionally(new IllegalStateException(errMsg.get()));
            return result;
        }

        BAbstractTransport transport = getChannelConfig().getTransport(IGetLastTimestampsHandler.getOperationId());

        BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)
            getConnectionService()
                .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
                .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
                .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

        IGetLastTimestampsHandler messageHandler = msgFactory.getMessageHandler(IGetLastTimestampsHandler.class, getChannelConfig());

        // Ids are sent in chunks of at most the configured limit per message.
        int limit = ((BIHistoryChannelConfig) getChannelConfig()).getLastTimestampIdLimit();
        if (historyIds.size() <= limit)
        {
            sendHistoryIds(messageHandler, historyIds, true, result, transport);
        }
        else
        {
            // For example, 250 ids with a limit of 100 give ceil(2.5) = 3 futures. Chunks of 100
            // and 100 are sent with isFinal false, and the last 50 with isFinal true.
            int splitCount = (int)Math.ceil((double)historyIds.size() / (double)limit);
            CompletableFuture<GetLastTimestampsResult>[] results = new CompletableFuture[splitCount];
            List<String> historyIdList = new ArrayList<>();

            int count = 0;
            int fureId = 0;
            for (String id : historyIds)
            {
                historyIdList.add(id);
                // A chunk is final only if it ends exactly at the last id. With 200 ids and a
                // limit of 100, the second chunk is final and the tail below is empty.
                if (++count % limit == 0)
                {
                    results[fureId] = new CompletableFuture<>();
                    sendHistoryIds(messageHandler, historyIdList, count == historyIds.size(), results[fureId++], transport);
                    historyIdList.clear();
                }
            }
            // The tail chunk fills the last array slot, so every element of results is set before
            // allOf runs.
            if (!historyIdList.isEmpty())
            {
                results[fureId] = new CompletableFuture<>();
                sendHistoryIds(messageHandler, historyIdList, true, results[fureId], transport);
            }

            // result is replaced by the combined future, which fails if any chunk fails. Otherwise
            // it merges all the timestamp maps into one CompositeGetLastTimestampsResult.
            result = CompletableFuture.allOf(results).thenApply(v ->
            {
                CompositeGetLastTimestampsResult timestampsResult = new CompositeGetLastTimestampsResult();
                for (CompletableFuture<GetLastTimestampsResult> res : results)
                {
                    timestampsResult.addLastTimestamps(res.join().getLastTimestamps());
                }
                return timestampsResult;
            });
        }

        // The transport is notified once, after every chunk has been enqueued.
        transport.notifyPending();
        return result;
    }

    /**
     * private method to convert history ids into messages and enqueue
     * @param messageHandler the handle to use in sending the messages
     * @param historyIds the history ids
     * @param isFinal the flag indicating whether to finalize the message or not
     * @param result the result
     */
    private void sendHistoryIds(IGetLastTimestampsHandler messageHandler, Collection<String> historyIds, boolean isFinal,
        CompletableFuture<GetLastTimestampsResult> result, BAbstractTransport transport)
    {
        // The ids are added to the shared handler, and toMessage then builds the payload for this
        // chunk. The handler future is built from both the result and the message, so each reply
        // completes the matching chunk's future.
        messageHandler.add(historyIds);
        IMessage message = messageHandler.toMessage(isFinal);
        MessageWrapper<IMessage> wrapper = new MessageWrapper<>(message,
            messageHandler.getFuture(result, message), transport.getMessageRetries());
        // enqueue the message
        getChannelConfig().enqueueMessage(IGetLastTimestampsHandler.getOperationId(), wrapper);
    }

    /**
     * Queries the cloud service for histories matching the parameters provided
     *
     * @param historyId the history ids
     * @param fromTs the starting timestamp
     * @param toTs the ending timestamp
     * @param descending the descending flag
     * @param maxCount the maximum number of records to return
     * @param requestPrevRecord indicates whether the previous record should be returned
     * @param requestNextRecord indicates whether the next record should be returned
     * @return the resulting histories
     */
    private CompletableFuture<GetHistoriesResult> getHistoriesData(
        BHistoryId historyId,
        BAbsTime fromTs,
        BAbsTime toTs,
        boolean descending,
        int maxCount,
        boolean requestPrevRecord,
        boolean requestNextRecord)
    {
        // One request covers one history. The singleton iterator means the no-data check never
        // fires, so only config errors fail early.
        CompletableFuture<GetHistoriesResult> result = new CompletableFuture<>();

        Optional<String> errMsg = checkChannelConfig(GET_HISTORIES_ERROR, Collections.singleton(historyId).iterator());
        if (errMsg.isPresent())
        {
            result.completeExceptionally(new IllegalStateException(errMsg.get()));
            return result;
        }

        BAbstractTransport transport = getChannelConfig().getTransport(IGetHistoriesHandler.getOperationId());

        BAbstractCloudLinkHandlerFactory msgHandlerFactory = (BAbstractCloudLinkHandlerFactory)
            getConnectionService()
                .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
                .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
                .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

        IGetHistoriesHandler messageHandler =
            msgHandlerFactory.getMessageHandler(IGetHistoriesHandler.class, getChannelConfig());

        // Unmapped histories are requested under their encoded history id, which getHistory's
        // fallback also handles when answers come back.
        String cloudId = cloudIdMap.get(historyId);
        if(cloudId == null)
        {
            cloudId = historyId.encodeToString();
        }

        messageHandler.add(cloudId, fromTs, toTs, descending, maxCount, requestPrevRecord, requestNextRecord);

        // Create a task/request and enqueue it on the transport.
        MessageWrapper<IMessage> wrapper = new MessageWrapper<>(
            messageHandler.toMessage(true), messageHandler.getFuture(result), transport.getMessageRetries());

        getChannelConfig().enqueueMessage(IGetHistoriesHandler.getOperationId(), wrapper);

        transport.notifyPending();
        return result;
    }

    /**
     * Check that the channel config exists and isn't corrupted. Additionally, check that the point data
     * to be sent is not null or empty.
     * @param prefix string prefix to put in error message.
     * @param historyData the data to be validated
     * @return an optional with a message if an error occurs, otherwise empty.
     */
    private Optional<String> checkChannelConfig(String prefix, Iterator<?> historyData)
    {
        // checkChannelConfigCommon supplies any config errors. An empty or null data iterator adds
        // a NO_DATA entry, either after the existing errors or prefixed with the operation name.
        StringBuilder err = checkChannelConfigCommon(prefix);
        if(historyData == null || !historyData.hasNext())
        {
            if (err.length() > 0)
            {
                log.info(() -> String.format("%s: %s", err, NO_DATA));
                err.append(NO_DATA).append(';');
            }
            else
            {
                log.info(() -> String.format("%s: %s", prefix, NO_DATA));
                err.append(String.format("%s: %s", prefix, NO_DATA)).append(';');
            }
        }
        // The final character is dropped, which for an entry added here is its ';' separator. An
        // empty builder means no error.
        return err.length() > 0 ? Optional.of(err.substring(0, err.length()-1)) : Optional.empty();
    }

    /**
     * Gets the cloud point ids for a given list of history ids.
     *
     * @param historyIds the collection of historyIds
     * @return list of historyIds with valid cloudIds
     */
    protected List<BHistoryId> updateCloudIds(Collection<BHistoryId> historyIds, HistorySpaceConnection conn)
    {
        // Runs under the same lock as updateCloudId, so passes do not interleave. Clearing both
        // lookup caches makes the first import or control point lookup in this pass re-query the
        // station.
        List<BHistoryId> mappedHistoryIds;
        synchronized (updateCloudIdsSyncObject)
        {
            final boolean cloudIdRequired = ((BIHistoryChannelConfig) getChannelConfig()).getCloudIdRequired();
            // reset the cached lookup maps so they are rebuilt from the current station
            historyImportMap = null;
            controlPointMap = null;
            mappedHistoryIds = new ArrayList<>();

            for (BHistoryId historyId : historyIds)
            {
                // Ids keep their input order in the result, and only ids that got a cloud id are
                // included.
                updateCloudId(historyId, conn, cloudIdRequired)
                    .ifPresent(i -> mappedHistoryIds.add(historyId));
            }
        }
        return mappedHistoryIds;
    }

    /**
     * Gets the cloud point id for a given history id.
     *
     * @param historyId the historyId
     * @return the matching cloud point id
     */
    private Optional<String> updateCloudId(BHistoryId historyId, HistorySpaceConnection historyDbConn, boolean cloudIdRequired)
    {
        // The lock is reentrant, so calls made from updateCloudIds re-enter it. It also guards
        // callers that reach this method directly.
        synchronized (updateCloudIdsSyncObject)
        {
            BIHistory history = historyDbConn.getHistory(historyId);
            if (history == null)
            {
                // A history that no longer exists is removed from both maps, so later sends and
                // lookups stop using its old cloud id.
                String cloudId = cloudIdMap.remove(historyId);
                if (cloudId != null)
                {
                    historyIdMap.remove(cloudId);
                }
                log.warning(() -> String.format("History does not exist for historyId %s", historyId.encodeToString()));
                return Optional.empty();
            }

            // The encoded history id is the default cloud id. It is kept when no tag is found and
            // a cloud id is not required.
            String cloudId = historyId.encodeToString();
            if (cloudIdMap.containsKey(historyId))
            {
                String rv = cloudIdMap.get(historyId);
                // a mapped cloud id other than the encoded history id is kept as is
                if (!cloudId.equals(rv))
                {
                    return Optional.of(rv);
                }
            }


            boolean cloudIdFound = false;
            // Only the last ord in the source list is resolved. The component it names, or its
            // owner, is where the cloud id tag is read.
            BOrdList srcOrdList = history.getConfig().getSource();
            {
                if(srcOrdList.size() > 0)
                {
                    try
                    {
                        // Any failure from here on, such as an ord that cannot be resolved, is
                        // swallowed by the catch below. The history then counts as having no
                        // tagged cloud id.
                        BOrd srcOrd = srcOrdList.get(srcOrdList.size() - 1);
                        BIObject complex = srcOrd.get();
                        BHistoryId localComponentHistoryId = BHistoryId.DEFAULT;
                        // For a history extension, the tag is read from the component that owns
                        // the extension. The extension's configured history id is the one that
                        // must match.
                        if (complex instanceof BHistoryExt)
                        {
                            BHistoryExt historyExt = (BHistoryExt) complex;
                            complex = historyExt.getParent();
                            localComponentHistoryId = historyExt.getHistoryConfig().getId();
                        }
                        else if (complex.getType().is(CloudLinkConstants.NIAGARA_SYSTEM_HISTORY_IMPORT_TYPEINFO))
                        {
                            // Histories of this import type are matched first against the cached
                            // non-system history imports, then against control points tagged with
                            // this history id.
                            Optional<BHistoryImport> optHistoryImport = findHistoryImportFromHistoryId(historyId);
                            if (optHistoryImport.isPresent())
                            {
                                final BHistoryImport historyImport = optHistoryImport.get();
                                complex = historyImport;
                                localComponentHistoryId = (BHistoryId) historyId;
                            }
                            else
                            {
                                Optional<BControlPoint> optControlPoint = findControlPointFromHistoryId(historyId);
                                if (optControlPoint.isPresent())
                                {
                                    final BControlPoint controlPoint = optControlPoint.get();
                                    complex = controlPoint;
                                    localComponentHistoryId = (BHistoryId) historyId;
                                }
                            }
                        }
                        else if (complex instanceof BHistoryImport)
                        {
                            BHistoryImport historyImport = (BHistoryImport) complex;
                            // The import's history id is expanded with its device name, the same
                            // key that findHistoryImportFromHistoryId builds.
                            localComponentHistoryId = ((BHistoryId) historyImport.getHistoryId()).fromShorthand(historyImport.getDevice().getName());
                        }
                        else if (complex instanceof BAbstractAuditHistorySource)
                        {
                            BAbstractAuditHistorySource auditHistorySource = (BAbstractAuditHistorySource) complex;
                            localComponentHistoryId = ((BHistoryId) auditHistorySource.getHistoryConfig().getId());
                        }
                        else if (complex instanceof BLogHistoryService)
                        {
                            BLogHistoryService logHistoryService = (BLogHistoryService) complex;
                            localComponentHistoryId = ((BHistoryId) logHistoryService.getHistoryConfig().getId());
                        }

                        // A tag is taken only when the source component's own history id equals
                        // this history id. This keeps a cloud id from being attached to a history
                        // that only names the component as its source.
                        if (localComponentHistoryId.equals(historyId))
                        {
                            Optional<String> cid = CloudLinkTagUtil.getCloudIdString(complex);
                            if (cid.isPresent())
                            {
                                cloudId = cid.get();
                                cloudIdFound = true;
                            }
                        }
                        else if (localComponentHistoryId.equals(BHistoryId.DEFAULT))
                        {
                            // BHistoryId.DEFAULT means no branch recognized the source type, so
                            // there was no id to compare.
                            log.fine(() -> String.format("History id %s cannot be associated with a cloudId: " +
                                        "it has source %s, but that component has no history id. " +
                                        "This may be due to a history export, which is not currently supported.",
                                historyId.encodeToString(), srcOrd.encodeToString()));
                        }
                        else
                        {
                            BHistoryId finalLocalComponentHistoryId = localComponentHistoryId;
                            log.fine(() -> String.format("History id %s cannot be associated with a cloudId: " +
                                        "it has source %s, but that component has history id %s. " +
                                        "This may be due to a history export, which is not currently supported.",
                                historyId.encodeToString(), srcOrd.encodeToString(), finalLocalComponentHistoryId.encodeToString()));
                        }
                    }
                    catch(Exception ignore)
                    {
                        // Missing sources are logged at finest level only when a cloud id is
                        // required, because only then does the history end up excluded.
                        if (cloudIdRequired)
                        {
                            log.finest(() -> String.format("No source component was found for history id %s", historyId.encodeToString()));
                        }
                    }
                }
            }

            // exclusion reason 4: no cloud id
            if (!cloudIdRequired || cloudIdFound)
            {
                // Both maps are written together, and the no-cloud-id exclusion reason 4 is
                // cleared.
                cloudIdMap.put(historyId, cloudId);
                historyIdMap.put(cloudId, historyId);
                BCloudHistoryAutoExportConfig autoExport = getExports().getAutoExport();
                autoExport.removeExclusion(historyId, 4);
                return Optional.of(cloudId);
            }
            else
            {
                // Histories that need a cloud id but have none are marked with exclusion reason 4
                // and left out of both maps.
                BCloudHistoryAutoExportConfig autoExport = getExports().getAutoExport();
                autoExport.excludeHistoryId(historyId, 4);
                return Optional.empty();
            }
        }
    }

    /**
     * Gets the history database.
     * @return the database of the history service.
     */
    protected BHistoryDatabase getHistoryDb()
    {
        // Looks up the history service every time. Callers here still test the result for null.
        BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
        return historyService.getDatabase();
    }

    /**
     * Determines whether it needs to send an initial bulk of history records.
     *
     * @return True if the number of records to send is above the history backfill threshold.
     * False if the history database is unavailable, or if the number of records to send does not exceed the threshold.
     */
    protected boolean needBackfill()
    {
        // The count stops as soon as it passes the threshold. For example, with a threshold of
        // 1000, histories holding 600 and then 500 unsent records give 1100 after the second, and
        // true is returned without counting the rest.
        boolean error = false;
        int recordThreshold;
        BVector lastSentTimes = getLastRecordSentTimes();

        BHistoryDatabase historyDb = getHistoryDb();
        if (historyDb == null)
        {
            log.warning("Unable to get histories database to assess need for backfill.");
            return false;
        }

        final BIHistoryChannelConfig channelConfig = (BIHistoryChannelConfig) getChannelConfig();
        // The status shows "calculating" while records are counted, and one of the outcomes below
        // then replaces it.
        channelConfig.setBackfillStatus(lex.getText("history.backfill.calculating"));
        log.info("Determining if a history backfill is needed");
        
        recordThreshold = channelConfig.getBackfillRecordThreshold();

        int recordCount = 0;

        try (HistoryDatabaseConnection conn = historyDb.getDbConnection(null))
        {
            // Count the records not yet sent until the backfill threshold is exceeded
            BCloudHistoryExportConfig[] configs = getExports().getChildren(BCloudHistoryExportConfig.class);
            for (BCloudHistoryExportConfig config : configs)
            {
                // Disabled export configs and histories without a cloud id are left out of the
                // count, matching what createBackfill would upload.
                if (config.getStatus().isDisabled())
                {
                    continue;
                }
                for (BHistoryId historyId : config.getHistoryIdSet())
                {
                    if (cloudIdMap.get(historyId) == null)
                    {
                        continue;
                    }

                    try
                    {
                        BITable<BHistoryRecord> table = getHistoryTable(lastSentTimes, conn, historyId);

                        try (TableCursor<BHistoryRecord> cursor = table.cursor())
                        {
                            // The records are streamed and counted through a cursor that is closed
                            // after each history.
                            recordCount += cursor.stream().count();
                        }

                        if (recordCount > recordThreshold)
                        {
                            log.info("A history backfill is needed as the number of records exceeds the backfill threshold");
                            return true;
                        }
                    }
                    catch (HistoryException ex)
                    {
                        // A history that fails to count marks the run as failed and is skipped.
                        // The remaining histories are still counted.
                        error = true;
                        channelConfig.setBackfillStatus(
                            lex.getText("history.backfill.failed", new Object[]{BAbsTime.now().encodeToString()}));
                        log.log(Level.CONFIG, "Error counting history records for " + historyId.encodeToString(),
                            (log.isLoggable(Level.FINE) ? ex : null));
                    }
                }
            }
        }
        // After an error the failed status is kept and false is returned, so no backfill starts.
        if (!error)
        {
            log.info("A history backfill is not needed as the number of records does not exceed the backfill threshold");
            channelConfig.setBackfillStatus(
                lex.getText("history.backfill.notNeeded", new Object[]{BAbsTime.now().encodeToString()}));
        }
        return false;
    }

    /**
     * Upload all history records that exceed the last record sent time in bulk format.
     */
    protected CompletableFuture<Void> createBackfill()
    {
        // Every failure ends up as a failed returned future, whether the database or uploader is
        // missing or building the files throws.
        CompletableFuture<Void> resultFuture = new CompletableFuture<>();
        BVector lastSentTimes = getLastRecordSentTimes();
        BHistoryDatabase historyDb = getHistoryDb();

        if (historyDb == null)
        {
            log.warning("need backfill: unable to get history db.");
            resultFuture.completeExceptionally(new Exception("unable to get history db"));
            return resultFuture;
        }

        // The uploader is obtained from the connection service for this channel.
        Optional<FileUploader> optUploader = getConnectionService().flatMap(c -> c.getFileUploader(this));
        if (!optUploader.isPresent())
        {
            log.warning("need backfill: unable to get file uploader.");
            resultFuture.completeExceptionally(new Exception("unable to get file uploader"));
            return resultFuture;
        }
        FileUploader uploader = optUploader.get();

        BChannelConfig config = getChannelConfig();
        BAbstractTransport transport = config.getTransport(ISendBulkHistoriesHandler.getOperationId());
        BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)
            getConnectionService()
                .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
                .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
                .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

        List<CompletableFuture<SendHistoriesResult>> futureList = new ArrayList<>();

        // try-with-resources closes the bulk handler after the files have been handed to the
        // uploader.
        try (ISendBulkHistoriesHandler messageHandler = msgFactory.getMessageHandler(ISendBulkHistoriesHandler.class, config))
        {
            String systemId = ((BIHistoryChannelConfig) config).getSystemId();
            Map<BHistoryId, BAbsTime> lastTimes = new HashMap<>();

            try (HistoryDatabaseConnection conn = historyDb.getDbConnection(null))
            {
                BCloudHistoryExportConfig[] exports = getExports().getChildren(BCloudHistoryExportConfig.class);
                for (BCloudHistoryExportConfig export : exports)
                {
                    if (export.getStatus().isDisabled())
                    {
                        continue;
                    }
                    // set backfill status here for messages
                    ((BIHistoryChannelConfig) config).setBackfillStatus(
                        lex.getText("history.backfill.creating.start", new Object[]{export.getName()}));
                    log.info(String.format("Processing export config %s for history backfill", export.getName()));

                    // A progress line is logged at finest level every 1000 histories within each
                    // export config.
                    int currentHistoryIdNumber = 0;
                    Set<BHistoryId> historyIdSet = export.getHistoryIdSet();
                    for (BHistoryId historyId : historyIdSet)
                    {
                        ++currentHistoryIdNumber;
                        if(currentHistoryIdNumber % BULK_HISTORY_LOG_FREQUENCY == 0)
                        {
                            int finalCurrentHistoryIdNumber = currentHistoryIdNumber;
                            log.finest(() -> String.format("Processing history %d of %d for export config %s backfill",
                                finalCurrentHistoryIdNumber, historyIdSet.size(), export.getName()));
                        }
                        // Histories without a cloud id are skipped, as in needBackfill.
                        String cloudId = cloudIdMap.get(historyId);
                        if (cloudId == null)
                        {
                            continue;
                        }

                        // Each history is read from 1 ms after its last sent time onward, so a
                        // backfill resumes where earlier sends stopped.
                        BITable<BHistoryRecord> table = getHistoryTable(lastSentTimes, conn, historyId);

                        try (TableCursor<BHistoryRecord> cursor = table.cursor())
                        {
                            // BAbsTime.DEFAULT stands when a history has no new records. That
                            // value is still recorded in lastTimes below.
                            BAbsTime lastTimestamp = BAbsTime.DEFAULT;
                            for (BHistoryRecord rec : cursor)
                            {
                                HistoryItem item = new HistoryItem(systemId, historyId, rec);
                                lastTimestamp = rec.getTimestamp();

                                int fileSize = messageHandler.add(new HistoryItemWrapper(item, cloudId));
                                // When the accumulated file reaches the max message size, it is
                                // sent as a non-final file. The times recorded so far, including
                                // this history up to this record, go with it. A new map then
                                // starts for the next file.
                                if (fileSize >= config.getMaxMessageSize(ISendBulkHistoriesHandler.getOperationId()))
                                {
                                    lastTimes.put(historyId, lastTimestamp);
                                    futureList.add(sendBulkHistoryFile(messageHandler, uploader, lastTimes, false));
                                    lastTimes = new HashMap<>();
                                }
                            }
                            // Records the history's newest record, so the next file to be sent
                            // advances its last sent time.
                            lastTimes.put(historyId, lastTimestamp);
                        }
                        catch (HistoryException ex)
                        {
                            log.log(Level.CONFIG, "Error backfilling history records for " + historyId.encodeToString(),
                                (log.isLoggable(Level.FINE) ? ex : null));
                        }
                    }
                    // set backfill status here for messages
                    ((BIHistoryChannelConfig) config).setBackfillStatus(
                        lex.getText("history.backfill.creating.finish", new Object[]{export.getName()}));
                    log.info(String.format("Finished processing export config %s for history backfill", export.getName()));
                }

                // Whatever remains in the handler goes out as the final file with the remaining
                // times.
                if (messageHandler.hasData())
                {
                    futureList.add(sendBulkHistoryFile(messageHandler, uploader, lastTimes, true));
                }
            }
        }
        catch (Exception ex)
        {
            // Futures already created are cancelled and replaced by one failed future. The
            // returned allOf then fails with the original exception.
            futureList.forEach(f -> f.cancel(true));
            futureList.clear();

            CompletableFuture<SendHistoriesResult> extFut = new CompletableFuture<>();
            extFut.completeExceptionally(ex);
            futureList.add(extFut);
        }

        // update the status message
        ((BIHistoryChannelConfig) config).setBackfillStatus(lex.getText("history.backfill.uploading"));
        // The uploading status is set even after an error. The caller's completion handler then
        // replaces it with the final outcome.
        return CompletableFuture.allOf(futureList.toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY));
    }

    private static BITable<BHistoryRecord> getHistoryTable(BVector lastSentTimes, HistoryDatabaseConnection conn, BHistoryId historyId)
    {
        // A missing slot, or one holding something other than BAbsTime, means reading from
        // BAbsTime.DEFAULT. The query starts 1 ms after the chosen time and has no end.
        BValue value = lastSentTimes.get(EscUtil.slot.escape(historyId.encodeToString()));

        BAbsTime lastTs = BAbsTime.DEFAULT;
        if (value instanceof BAbsTime)
        {
            lastTs = (BAbsTime)value;
        }

        BIHistory history = conn.getHistory(historyId);
        BITable<BHistoryRecord> table = conn.timeQuery(history, lastTs.add(BRelTime.make(1)), null);
        return table;
    }

    private CompletableFuture<SendHistoriesResult> sendBulkHistoryFile(ISendBulkHistoriesHandler messageHandler,
                                                FileUploader uploader,
                                                Map<BHistoryId, BAbsTime> fileLastTimes,
                                                boolean isFinal)
    {

        // channelFuture is returned to the caller. The handler supplies messageFuture for it, and
        // the upload outcome is copied into messageFuture.
        CompletableFuture<SendHistoriesResult> channelFuture = new CompletableFuture<>();
        // generate a file uploader request
        IMessage msg = messageHandler.toMessage(isFinal);
        // If the handler does not produce a FileUploadRequest, only this file fails. Earlier files
        // are left as they are.
        if (!(msg instanceof FileUploadRequest))
        {
            channelFuture.completeExceptionally(new Exception("Unable to generate upload request."));
            return channelFuture;
        }

        CompletableFuture<IMessageResponse> messageFuture = messageHandler.getFuture(channelFuture);

        // The listener is attached before the upload starts, so the last sent times are updated
        // whenever the upload completes successfully.
        updateLastSentTimesWhenComplete(fileLastTimes, channelFuture);

        // Upload the file.
        log.finer(() -> String.format("Uploading history backfill file  %s", ((FileUploadRequest) msg).getFileName()));
        // The upload result itself is not used. Only success or failure is passed on to
        // messageFuture.
        uploader.upload((FileUploadRequest) msg).whenComplete((result, err) ->
        {
            if (err != null)
            {
                messageFuture.completeExceptionally(err);
            }
            else
            {
                messageFuture.complete(null);
            }
        });
        return channelFuture;
    }

    /**
     * a common method to update last sent times
     * @param fileLastTimes map of last processed history ids w/ a time
     * @param future the future to listen to 
     */
    private void updateLastSentTimesWhenComplete(Map<BHistoryId, BAbsTime> fileLastTimes,
        CompletableFuture<SendHistoriesResult> future)
    {
        // Add a listener to update the last sent times for successful upload
        future.whenComplete((result, err) ->
        {
            // A failed send leaves the vector alone, so the same records are selected again on the
            // next pass.
            if (err != null)
            {
                return;
            }
            BVector lastSentTimes = getLastRecordSentTimes();
            for (Map.Entry<BHistoryId, BAbsTime> ltEntry : fileLastTimes.entrySet())
            {
                String key = EscUtil.slot.escape(ltEntry.getKey().encodeToString());
                if (lastSentTimes.getSlot(key) == null)
                {
                    lastSentTimes.add(key, ltEntry.getValue());
                }
                else
                {
                    // The stored time is replaced only by a later one. An absent slot is added
                    // with whatever time is given, including DEFAULT.
                    if (lastSentTimes.get(key).as(BAbsTime.class).getMillis() < ltEntry.getValue().getMillis())
                    {
                        lastSentTimes.set(key, ltEntry.getValue());
                    }
                }
            }
        });
    }

    private CompletableFuture<SendHistoriesResult> sendHistoryMessage(ISendHistoriesHandler messageHandler,
                                                BAbstractTransport transport,
                                                Map<BHistoryId, BAbsTime> fileLastTimes,
                                                boolean isFinal)
    {
        // Wraps one message with the handler future and retry count, enqueues it, notifies the
        // transport, and advances the last sent times only after success.
        CompletableFuture<SendHistoriesResult> future = new CompletableFuture<>();
        MessageWrapper<IMessage> wrapper =
            new MessageWrapper<>(messageHandler.toMessage(isFinal), messageHandler.getFuture(future),
                                 transport.getMessageRetries());

        getChannelConfig().enqueueMessage(ISendPointValuesHandler.getOperationId(), wrapper);
        transport.notifyPending();

        updateLastSentTimesWhenComplete(fileLastTimes, future);

        return future;
    }

    public CompletableFuture<Integer> sendHistoriesFailureMessage(String errorMessage)
    {
        // Returns an already failed future, so callers see these early rejections the same way
        // they see send failures.
        CompletableFuture<Integer> result = new CompletableFuture<>();
        result.completeExceptionally(new Exception(errorMessage));
        return result;
    }

    /**
     * Registers self for callbacks from the send history operation.
     */
    private void registerCallbacks()
    {
        // Only a connected transport reports connects and disconnects. With any other transport,
        // onConnect and onDisconnect are never driven by this registration.
        BAbstractTransport transport = getChannelConfig().getTransport(ISendHistoriesHandler.getOperationId());

        if (transport instanceof BAbstractConnectedTransport)
        {
            BAbstractConnectedTransport connectedTransport = (BAbstractConnectedTransport) transport;
            connectedTransport.addConnectionCallback(this);
        }
    }

    private Optional<BHistoryImport> findHistoryImportFromHistoryId(BHistoryId historyId)
    {
        // The cache is built on first use after updateCloudIds has cleared it, using one BQL query
        // over the whole station.
        if (historyImportMap == null)
        {
            historyImportMap = new HashMap<>();
            BITable<BHistoryImport> result = (BITable<BHistoryImport>)BOrd.make("bql:select from driver:HistoryImport").get(Sys.getStation());
            try (TableCursor<BHistoryImport> cursor = result.cursor())
            {
                while (cursor.next())
                {
                    BHistoryImport historyImport = cursor.get();
                    // Imports excluded from the model, and imports of the system history import
                    // type itself, are left out so that a lookup never points back to the import
                    // that raised the question.
                    if (CloudLinkTagUtil.entityExcludedFromModel.test(historyImport) ||
                        historyImport.getType().is(CloudLinkConstants.NIAGARA_SYSTEM_HISTORY_IMPORT_TYPEINFO))
                    {
                        continue;

                    }
                    // The key is the import's id expanded with its device name. A later import
                    // with the same key replaces an earlier one.
                    historyImportMap.put(((BHistoryId) historyImport.getHistoryId()).fromShorthand(historyImport.getDevice().getName()),
                        historyImport);
                }
            }
        }
        return Optional.ofNullable(historyImportMap.get(historyId));
    }

    private Optional<BControlPoint> findControlPointFromHistoryId(BHistoryId historyId)
    {
        // Built once per updateCloudIds pass from a NEQL query for points tagged n:point and
        // n:history that are not tagged nc:excluded.
        if (controlPointMap == null)
        {
            controlPointMap = new HashMap<>();
            BQueryResult controlPoints = (BQueryResult)BOrd.make("neql:n:point and n:history and not nc:excluded").get(Sys.getStation());
            try (TableCursor<BIEntity> cursor = controlPoints.cursor())
            {
                while (cursor.next())
                {
                    BControlPoint controlPoint = (BControlPoint)cursor.get();
                    Optional<BIDataValue> controlPointHistoryIdOpt = CloudLinkTagUtil.getTag(controlPoint, ModelConstants.HISTORY_ID);
                    if (controlPointHistoryIdOpt.isPresent())
                    {
                        try
                        {
                            // The tag value is parsed into a history id. A point whose tag cannot
                            // be parsed is logged at fine level and skipped.
                            BHistoryId controlPointHistoryId = (BHistoryId) BHistoryId.make(controlPointHistoryIdOpt.get().encodeToString());
                            controlPointMap.put(controlPointHistoryId, controlPoint);
                        }
                        catch (Exception ex)
                        {
                            log.log(Level.FINE, "Unable to create HistoryId from n:history tag for point " + controlPoint.getName(), ex);
                        }
                    }
                }
            }
        }
        return Optional.ofNullable(controlPointMap.get(historyId));
    }

///////////////////////////////////////////////////////////////////////////////////
// IConnection Callback Methods
///////////////////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnect()
    {
        // Only an outage longer than the backfill reconnect minimum triggers activation. For
        // example, with a 10 minute minimum, a 15 minute outage turns onboarding on and queues
        // activation, while a 5 minute outage does nothing.
        if (disconnectTime != null)
        {
            long disconnectMillis = BAbsTime.now().getMillis() - disconnectTime.getMillis();
            BIHistoryChannelConfig channelConfig = (BIHistoryChannelConfig) getChannelConfig();
            if (disconnectMillis > channelConfig.getBackfillReconnectMinTime().getMillis() &&
                !channelConfig.getOnboarding())
            {
                channelConfig.setOnboarding(true);
                // Onboarding must be on first, because doActivateChannel refuses to run otherwise.
                // The action is posted, so the work runs on the scheduler.
                activateChannel();
            }
            disconnectTime = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDisconnect()
    {
        // The first disconnect time is kept, so repeated disconnect callbacks do not shorten the
        // measured outage.
        if (disconnectTime == null)
        {
            disconnectTime = BAbsTime.now();
        }
    }

///////////////////////////////////////////////////////////////////////////////////
// Instance Fields Declaration
///////////////////////////////////////////////////////////////////////////////////
    private final AtomicBoolean isActivating = new AtomicBoolean(false);
    // Guards both id maps and the lookup caches during cloud id resolution.
    private final Object updateCloudIdsSyncObject = new Object();

    private static final Logger log = Logger.getLogger("cloudLink.channel.history");

    /**
     * The maximum number of retry attempts to initialize timestamp data.
     */
    private static final int MAX_INIT_RETRIES = 5;

    /**
     * The base number of milliseconds to wait between retry attempts.
     */
    private static final long RETRY_DELAY = 5000L;

    /**
     * The number of histories to process before logging information
     */
    private static final int BULK_HISTORY_LOG_FREQUENCY = 1000;

    /**
     * Error message for errors where no data is supplied.
     */
    private static final String NO_DATA = "No data supplied";

    /**
     * Error message for errors sending histories.
     */
    private static final String SEND_HISTORIES_ERROR = "Could not send histories";

    /**
     * Error message for errors getting last timestamps.
     */
    private static final String GET_LAST_TIMESTAMPS_ERROR = "Could not get last timestamps";

    /**
     * Error message for errors getting histories.
     */
    private static final String GET_HISTORIES_ERROR = "Could not get histories";
}
