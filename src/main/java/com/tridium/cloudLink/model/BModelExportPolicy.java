package com.tridium.cloudLink.model;

import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.util.BRunnableNamedJob;
import com.tridium.sys.station.Station;
import com.tridium.util.ThrowableUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * Abstract export descriptor. It is also the Iterator the model channel pulls export items from.
 * Subclasses prepare iteration in initialize and release it in cleanup. Both run on the job
 * thread.
 */
@NiagaraType
@NiagaraProperty(
  name = "executionTime",
  type = "BTimeTrigger",
  defaultValue = "new BTimeTrigger(BManualTriggerMode.make())",
  override = true,
  flags = 5
)
@NiagaraProperty(
  name = "alarmOnFailure",
  type = "boolean",
  defaultValue = "true"
)
@NiagaraProperty(
  name = "alarmSourceInfo",
  type = "BAlarmSourceInfo",
  defaultValue = "initAlarmSourceInfo()"
)
@NiagaraProperty(
  name = "singleJob",
  type = "BBoolean",
  defaultValue = "BBoolean.TRUE",
  flags = 5
)
@NiagaraAction(
  name = "ackAlarm",
  parameterType = "BAlarmRecord",
  defaultValue = "new BAlarmRecord()",
  returnType = "BBoolean",
  flags = 4
)
public abstract class BModelExportPolicy
  extends BAbstractDescriptor
  implements BIAlarmSource, Iterator<Object>
{
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  public static final Property executionTime = newProperty(5, new BTimeTrigger(BManualTriggerMode.make()), null);

  public boolean getAlarmOnFailure()
  {
    return getBoolean(alarmOnFailure);
  }

  public void setAlarmOnFailure(boolean b)
  {
    setBoolean(alarmOnFailure, b, null);
  }

  public static final Property alarmOnFailure = newProperty(0, true, null);

  /**
   * @see #initAlarmSourceInfo()
   */
  public BAlarmSourceInfo getAlarmSourceInfo()
  {
    return (BAlarmSourceInfo)get(alarmSourceInfo);
  }

  public void setAlarmSourceInfo(BAlarmSourceInfo bv)
  {
    set(alarmSourceInfo, bv, null);
  }

  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);

  /**
   * If {@code true}, only a single model export job allowed at any time. Subsequent attempts to
   * export the model will be logged and ignored while a model export is underway.
   *
   * <p>If {@code false}, this policy will submit model processing jobs to the job service and let
   * the job service handle the scheduling.</p>
   *
   * <p>Default is {@code true}.
   */
  public boolean getSingleJob() { return getBoolean(singleJob); }
  public void setSingleJob(boolean val) { setBoolean(singleJob, val, null); }
  public final static Property singleJob = newProperty(5, BBoolean.TRUE.getBoolean(), null);

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  /**
   * Ack an alarm request.
   */
  public BBoolean ackAlarm(final BAlarmRecord ackable) { return (BBoolean)invoke(ackAlarm, ackable, null); }
  public final static Action ackAlarm = newAction(4, new BAlarmRecord(), null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModelExportPolicy.class);

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  protected BModelExportPolicy(){}

  ////////////////////////////////////////////////////////////////
  // BObject
  ////////////////////////////////////////////////////////////////

  @Override
  public void started() throws Exception
  {
    super.started();
    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());
  }

  ////////////////////////////////////////////////////////////////
  // Actions (do methods)
  ////////////////////////////////////////////////////////////////

  public void doExecute()
  {
    try
    {
      // Executions while the descriptor is not running are ignored, but the finally block still
      // releases the single-job flag and calls cleanup.
      if (!isRunning())
      {
        return;
      }

      BModelChannel channel = getChannel();

      if (channel == null)
      {
        log.info("Model export policy execution failed model channel not found.");
        return;
      }

      // Relies on the job field that postExecute set for this run.
      job.log().message("cloudLink", "model.export.start");

      job.setJobState(BJobState.running);

      executeInProgress();

      // If initialize throws, the finally block still calls cleanup, so cleanup must cope with a
      // partly initialized policy.
      initialize();

      try
      {
        // Allow listeners about to start an upload to execute
        executeModelUploadStartedCallbacks(channel);
      }
      catch (Exception e)
      {
        // If this callback fails, still run the failure callbacks so that they can
        // revert what was done before the failure, then report the exception
        try
        {
          job.log().message("cloudLink", "model.modelExportJob.runningFailedCallbacks");
          executeModelUploadFailedCallbacks(channel, e);
        }
        finally
        {
          handleException(e);
        }

        // The finally block still runs after this return, so the flag is released and cleanup is
        // called.
        return;
      }

      // sendModel drives this policy's hasNext/next. The join keeps the job thread here until the
      // upload finishes, so cleanup cannot run while iteration is still in progress.
      channel.sendModel(this).handle((o, e) ->
      {
        if (e != null)
        {
          try
          {
            // Allow listeners to revert any steps taken for the upload
            job.log().message("cloudLink", "model.modelExportJob.runningFailedCallbacks");
            executeModelUploadFailedCallbacks(channel, e);
          }
          finally
          {
            // Save the station so that changes made by the failure listeners are persisted.
            saveStation(job);

            // An interrupt is reported as a cancellation instead of a failure, and no alarm is
            // raised.
            if (e instanceof InterruptedException) { handleInterruptedException((InterruptedException)e); }
            else { handleException(e); }
          }
        }
        else
        {
          // Save the station so that changes made during the upload are persisted.
          saveStation(job);

          handleSuccess(o);
        }

        return null;
      }).join();
    }
    finally
    {
      // The flag is released only in single-job mode, matching the condition under which
      // postExecute claimed it.
      if (getSingleJob())
      {
        jobRunning.getAndSet(false);
      }

      // These are cleared before cleanup, so cleanup implementations must not use the job or the
      // context.
      job = null;
      context = null;

      cleanup();
    }
  }

  ////////////////////////////////////////////////////////////////
  // Model Export Operations
  ////////////////////////////////////////////////////////////////

  /**
   * Persist changes made during the model upload job prior to reporting any model upload failures.
   * @param job the running job
   */
  protected void saveStation(BJob job)
  {
    log.fine("Saving the station to persist any changes.");
    try
    {
      // A failed save is only logged, so that the success or failure of the upload is still
      // reported.
      Station.saveSync(job);
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, "Unable to save the station to persist changes from model upload", log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  protected void handleInterruptedException(InterruptedException no)
  {
    executeFail(lex.get("model.export.canceled"));
    job.canceled();
  }

  protected void handleException(Throwable e)
  {
    if (getAlarmOnFailure())
    {
      // The alarm is raised before the job is marked failed. Its cause text is the exception's
      // localized message; the status shows the alarm, unacked when it needs an ack.
      boolean ackRequired = processAlarmOffnormal(alarmSupport, getAlarmSourceInfo(), e.getLocalizedMessage());
      setStatus(BStatus.make(getStatus().getBits() | BStatus.ALARM | (ackRequired ? BStatus.UNACKED_ALARM : 0)));
    }
    log.log(Level.WARNING, "Unable to process the model: ", e);
    executeFail(ThrowableUtil.dumpToString(e, 1));
    job.failed(e);
  }

  /**
   * A success returns an alarm raised by an earlier failure to normal.
   */
  @Override
  public void executeOk()
  {
    if (getStatus().isAlarm())
    {
      processAlarmNormal(alarmSupport);
      setStatus(BStatus.make(getStatus(), BStatus.ALARM, false));
    }
    super.executeOk();
  }

  protected void handleSuccess(Map<String, Object> resultMap)
  {
    executeOk();
    job.log().message("cloudLink", "model.export.finish");
    job.success();
  }

  ////////////////////////////////////////////////////////////////
  // Model Export Support
  ////////////////////////////////////////////////////////////////

  public final BBoolean doAckAlarm(BAlarmRecord record)
  {
    BBoolean result = BBoolean.make(processAlarmAck(alarmSupport, record));
    if (result.getBoolean())
    {
      // Clear the unacked alarm status bit
      setStatus(BStatus.make(getStatus(), 128, false));
    }
    return result;
  }

  /**
   * Here we manage the current status of this descriptor.
   */
  public void updateStatus()
  {
    // For example, bits 0 with the policy disabled become 1. If lastFailure is also later than
    // lastSuccess, they become 3.
    int newStatus = getStatus().getBits();
    BModelChannel channel = getChannel();
    boolean disabled = !getEnabled();

    // Bit 1 is the disabled status bit, bit 2 the fault status bit
    if (disabled || (channel != null && channel.getStatus().isDisabled()))
    {
      newStatus |= 1;
    }
    else
    {
      newStatus &= ~1;
    }

    if (!getLastFailure().isNull() &&
      getLastFailure().isAfter(getLastSuccess()))
    {
      newStatus |= 2;
    }
    else
    {
      newStatus &= ~2;
    }

    // setStatus is skipped when nothing changed, which avoids needless status change events.
    if (newStatus == getStatus().getBits())
    {
      return;
    }

    setStatus(BStatus.make(newStatus));
  }

  ////////////////////////////////////////////////////////////////
  // Job functions
  ////////////////////////////////////////////////////////////////

  protected IFuture postExecute(final Action a, final BValue v, final Context cx)
  {
    // getAndSet checks and claims the flag atomically. Because the flag is static, single-job mode
    // allows one export at a time across all policy instances, not per policy.
    if (getSingleJob() && jobRunning.getAndSet(true))
    {
      log.warning("Cannot start model processing as there is a job in progress");
      // The request is dropped and only logged. Callers get null either way.
      return null;
    }

    try
    {
      job = makeJob(new Invocation(this, a, v, cx));
      job.submit(cx);
      context = cx;

      log.fine("Model export job started");
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Unable to start model processing as an error occurred while submitting the job", e);

      // Releasing the claim on a submit failure keeps later executions from being blocked forever.
      if (getSingleJob())
      {
        jobRunning.getAndSet(false);
      }

      job = null;
      context = null;
    }

    return null;
  }

  protected BJob makeJob(final Invocation invocation)
  {
    BRunnableNamedJob namedJob = new BRunnableNamedJob(invocation);
    namedJob.setJobName(lex.get("model.modelExportJob.name"));
    return namedJob;
  }

  ////////////////////////////////////////////////////////////////
  // Alarm support methods
  ////////////////////////////////////////////////////////////////

  static void processAlarmNormal(AlarmSupport support)
  {
    try
    {
      // Alarm failures are logged and swallowed so that they never fail the export itself.
      support.toNormal(null);
    }
    catch (Throwable t)
    {
      log.log(Level.WARNING, "Cannot process toNnormal alarm:" + t.getLocalizedMessage(), t);
    }
  }

  public static boolean processAlarmOffnormal(AlarmSupport support, BAlarmSourceInfo info, String cause)
  {
    // Stays false if raising the alarm throws.
    boolean isAckRequired = false;
    try
    {
      isAckRequired = support.isAckRequired(BSourceState.offnormal);
      BFacets facets = info.makeAlarmData(BSourceState.offnormal);
      String msgText = facets.gets("msgText", "");
      // The cause is appended on a new line after the configured text. For example, msgText
      // "Export failed" with cause "timeout" gives "Export failed\ntimeout".
      facets = BFacets.make(facets, "msgText", BString.make(msgText + '\n' + cause));
      support.newOffnormalAlarm(facets);
    }
    catch (Throwable t)
    {
      log.log(Level.WARNING, "Cannot process offnormal alarm:" + t.getLocalizedMessage(), t);
    }
    return isAckRequired;
  }

  static boolean processAlarmAck(AlarmSupport support, BAlarmRecord ackRecord)
  {
    try
    {
      return support.ackAlarm(ackRecord);
    }
    catch (Throwable t)
    {
      log.log(Level.WARNING, "Cannot process alarm ack:" + t.getLocalizedMessage(), t);
    }
    // A failed ack returns false, so doAckAlarm leaves the unacked status bit set.
    return false;
  }

  /**
   * Create default alarm source info.
   */
  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    asi.setSourceName(BFormat.make("CloudLink %parent.parent.parent.displayName% %parent.displayName%"));
    return asi;
  }

  ////////////////////////////////////////////////////////////////
  // Implementation methods
  ////////////////////////////////////////////////////////////////

  public final boolean isParentLegal(BComponent component)
  {
    // getPolicyContainer's cast depends on this parent restriction.
    return component instanceof BModelExportPolicyContainer;
  }

  public final BModelExportPolicyContainer getPolicyContainer()
  {
    return (BModelExportPolicyContainer)getParent();
  }

  /**
   * Initialize the export policy and prepare it to start processing
   * the model.  This method will only be called within the context of
   * the job thread that will be used for the model export process.
   */
  protected abstract void initialize();

  /**
   * Clean up the export policy after the model upload process has
   * ended.  This method will only be called within the context of the
   * job thread that ran the model export process.
   */
  protected abstract void cleanup();

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /**
   * Return the parent {@link BModelChannel}. If not found it will return
   * {@code null}.
   */
  protected BModelChannel getChannel()
  {
    BComplex parent = getParent();

    // Walks up through any number of ancestors. Returns null when the policy is not under a model
    // channel.
    while (parent != null && !(parent instanceof BModelChannel))
    {
      parent = parent.getParent();
    }

    return (BModelChannel)parent;
  }

  public BJob getJob()
  {
    return job;
  }

  public Context getContext()
  {
    return context;
  }

  public void setContext(Context context)
  {
    this.context = context;
  }

  /**
   * Execute the model upload started callbacks
   */
  protected void executeModelUploadStartedCallbacks(BModelChannel channel)
  {
    if (channel == null)
    {
      log.fine("No model channel found; skipping model upload started callbacks");
      return;
    }

    channel.getConnectionService()
      .ifPresent(ccs ->
      {
        // Looks up the channel by the name "History", and the cast assumes that slot holds a
        // BHistoriesChannel.
        BHistoriesChannel historiesChannel = (BHistoriesChannel)ccs.getChannel("History");

        if (historiesChannel == null)
        {
          log.fine("No histories channel found during model upload; skipping related pre-upload updates");
          return;
        }

        historiesChannel.modelUploadStarted();
      });
  }

  /**
   * Execute the model upload failed callbacks
   */
  protected void executeModelUploadFailedCallbacks(BModelChannel channel, Throwable exception)
  {
    log.info("Model upload failed or was cancelled; performing necessary updates");

    if (channel == null)
    {
      log.fine("No model channel found; skipping model upload failed callbacks");
      return;
    }

    channel.getConnectionService()
      .ifPresent(ccs ->
      {
        BHistoriesChannel historiesChannel = (BHistoriesChannel)ccs.getChannel("History");

        if (historiesChannel == null)
        {
          log.fine("No histories channel found during model upload; skipping related updates for upload failure");
          return;
        }

        // Initiate the callback to report the model upload failure
        historiesChannel.modelUploadFailed();
      });
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("cloudLink.channel.model.exportPolicy");

  /**
   * Shared by every export policy instance. It is true only while a single-job export is claimed.
   */
  protected static final AtomicBoolean jobRunning = new AtomicBoolean();
  private static final Lexicon lex = Lexicon.make("cloudLink");

  ////////////////////////////////////////////////////////////////
  //  Fields
  ////////////////////////////////////////////////////////////////

  private AlarmSupport alarmSupport;
  /**
   * Set by postExecute for each run and cleared when doExecute finishes, so it is null between
   * runs.
   */
  protected BJob job;
  protected Context context;
}
