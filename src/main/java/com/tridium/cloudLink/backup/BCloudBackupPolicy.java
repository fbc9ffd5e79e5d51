/*
 * Describes a cloud backup that runs on a schedule or on demand, and raises or clears an alarm
 * according to the outcome. A request enters through postExecute, which uses the jobRunning flag
 * to admit one backup at a time, wraps the action in a named job and submits it. doExecute finds
 * the enclosing BBackupChannel and hands it a BCloudBackupCreateInfo built from backupNote and
 * retentionPolicy. It then waits on the returned future, routes success to executeOk and failure
 * to executeFail, and finally clears job, context and the flag. executeFail, executeOk and
 * doAckAlarm keep the ALARM and UNACKED_ALARM bits in step with the AlarmSupport created in
 * started, while updateStatus derives the DISABLED and FAULT bits.
 */
package com.tridium.cloudLink.backup;

import com.tridium.cloudLink.channel.BBackupChannel;
import com.tridium.cloudLink.util.BRunnableNamedJob;
import com.tridium.util.ThrowableUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.category.BCategoryMask;
import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * A policy descriptor for creating cloud backups either on demand or on a regular schedule
 */
@NiagaraType
@NiagaraProperties(
  {
    // Replaces the inherited executionTime default with a daily-mode trigger at 02:00, restricted
    // to Sunday.
    @NiagaraProperty(
      name = "executionTime",
      type = "BTimeTrigger",
      defaultValue = "new BTimeTrigger(BDailyTriggerMode.make(BTime.make(2, 0, 0), BDaysOfWeekBits.sunday, BRelTime.HOUR))",
      override = true
    ),
    @NiagaraProperty(name = "retentionPolicy", type = "BCloudBackupRetentionPolicy", defaultValue = "BCloudBackupRetentionPolicy.Normal"),
    @NiagaraProperty(name = "backupNote", type = "String", defaultValue = ""),
    @NiagaraProperty(
      name = "blockSize",
      type = "BInteger",
      defaultValue = "BInteger.make(4)",
      facets = { @Facet(name = "BFacets.MIN", value = "BInteger.make(1)"), @Facet(name = "BFacets.MAX", value = "BInteger.make(4)") }
    ),
    @NiagaraProperty(name = "excludeFiles", type = "BString", defaultValue = "*.hdb;*.adb;*.lock;*backup*;console.*;config.bog.b*;config_backup*"),
    @NiagaraProperty(
      name = "excludeFolders",
      type = "BOrdList",
      defaultValue = "BOrdList.make(new BOrd[] { BOrd.make(\"file:^^history\"), BOrd.make(\"file:^^alarm\"), BOrd.make(\"file:^^webFileCache\") })",
      facets = { @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE"), @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"baja:IDirectory\")") }
    ),
    @NiagaraProperty(
      name = "alarmOnFailure",
      type = "boolean",
      defaultValue = "true"
    ),
    @NiagaraProperty(
      name = "alarmSourceInfo",
      type = "BAlarmSourceInfo",
      defaultValue = "initAlarmSourceInfo()"
    )
  }
)
@NiagaraAction(
  name = "ackAlarm",
  parameterType = "BAlarmRecord",
  defaultValue = "new BAlarmRecord()",
  returnType = "BBoolean",
  flags = 4
)
@SuppressWarnings("extend")
public class BCloudBackupPolicy extends BAbstractDescriptor implements BIAlarmSource
{
  //region Policy class members
  @Override
  public void started() throws Exception
  {
    super.started();
    // AlarmSupport is built from the alarmSourceInfo value current at start. Every alarm helper
    // below goes through this instance, so it must exist before any execution or acknowledgement.
    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());
  }
  @Override
  public final boolean isParentLegal(final BComponent parent)
  {
    // Only a BCloudBackupPolicyContainer may hold this policy. The method is final, so subclasses
    // cannot relax the rule.
    return parent instanceof BCloudBackupPolicyContainer;
  }

  // Runs the backup synchronously on the calling thread, blocking on join until the channel's
  // future completes. The finally block releases the single-job slot taken in postExecute on every
  // path, including both early returns.
  public void doExecute()
  {
    try
    {
      // When the inherited running check fails, nothing is logged and the job state is not
      // touched, but the finally block still clears jobRunning, job and context.
      if (!isRunning())
      {
        return;
      }

      BBackupChannel channel = getChannel();

      // Without an ancestor channel there is nowhere to send the backup. This path only logs at
      // INFO and does not call executeFail, so no alarm is raised and lastFailure is not updated.
      if (channel == null)
      {
        log.info("Cloud Backup Policy execution failed. Backup channel not found.");
        return;
      }

      // Relies on job having been assigned by postExecute. The start message and running state are
      // written before executeInProgress marks the descriptor busy.
      job.log().message("cloudLink", "backup.job.start");
      job.setJobState(BJobState.running);

      executeInProgress();

      // Takes a snapshot of the note and retention values now, so edits made while the upload runs
      // do not change this backup.
      final BCloudBackupCreateInfo createInfo = new BCloudBackupCreateInfo(getBackupNote(), getRetentionPolicy());

      // join waits for the stage returned by whenComplete, so the handler has already run when
      // doExecute reaches finally. For a failed future, join then throws, and the finally block
      // still runs.
      channel.backup(job, createInfo, context)
        .whenComplete((result, exception) ->
        {
          if (exception != null)
          {
            // Only an InterruptedException passed in directly counts as a cancellation. One nested
            // as the cause of another exception falls through to handleException and is reported
            // as a failure.
            if (exception instanceof InterruptedException)
            {
              handleInterruptedException((InterruptedException)exception);
            }
            else
            {
              handleException(exception);
            }
          }
          else
          {
            // Order matters: executeOk clears any alarm and records success on the descriptor
            // before the job itself is marked successful.
            executeOk();
            job.log().message("cloudLink", "backup.job.backupSuccess");
            job.success();
          }
        })
        .join();
    }
    finally
    {
      // Releases the single-job slot. job and context are nulled so the finished job is not held
      // and the next postExecute starts from a clean state.
      jobRunning.getAndSet(false);
      job = null;
      context = null;
    }
  }

  // Returns TRUE only when AlarmSupport accepted the acknowledgement. In that case only
  // UNACKED_ALARM is cleared; ALARM stays set until a successful run calls executeOk.
  public final BBoolean doAckAlarm(final BAlarmRecord ackRequest)
  {
    BBoolean alarmAck = BBoolean.make(processAlarmAck(alarmSupport, ackRequest));

    if (alarmAck.getBoolean())
    {
      setStatus(BStatus.make(getStatus(), BStatus.UNACKED_ALARM, false));
    }
    return alarmAck;
  }

  @Override
  public final BCategoryMask getCategoryMask()
  {
    // A policy takes its parent's category mask, so access follows the container. Only a detached
    // policy falls back to its own value; getAppliedCategoryMask below follows the same rule.
    return getParent() == null ? super.getCategoryMask() : getParent().asComponent().getCategoryMask();
  }

  @Override
  public final BCategoryMask getAppliedCategoryMask()
  {
    return getParent() == null ? super.getAppliedCategoryMask() : getParent().asComponent().getAppliedCategoryMask();
  }

  // Recomputes only the DISABLED and FAULT bits and leaves every other status bit as it was.
  // DISABLED is cleared only when the policy is enabled and the channel is either absent or not
  // disabled.
  public void updateStatus()
  {
    int newStatus = getStatus().getBits();
    BBackupChannel channel = getChannel();

    if (getEnabled() && (channel == null || !channel.getStatus().isDisabled()))
    {
      newStatus &= ~BStatus.DISABLED;
    }
    else
    {
      newStatus |= BStatus.DISABLED;
    }

    // FAULT means the last failure is newer than the last success. Example: a failure at 10:05
    // after a success at 10:00 sets FAULT, and a success at 10:10 clears it. A null lastFailure or
    // equal timestamps also clear it.
    if (getLastFailure().isNull() || !getLastFailure().isAfter(getLastSuccess()))
    {
      newStatus &= ~BStatus.FAULT;
    }
    else
    {
      newStatus |= BStatus.FAULT;
    }

    // Skips setStatus when neither bit changed, so repeated calls do not write the same status
    // again.
    if (newStatus == getStatus().getBits())
    {
      return;
    }

    setStatus(BStatus.make(newStatus));
  }

  /**
   * Clears the alarm state following a successful execution.
   */
  @Override
  public void executeOk()
  {
    // Only a policy currently in alarm sends a return-to-normal. ALARM is cleared afterwards,
    // while UNACKED_ALARM is left for doAckAlarm to clear.
    if (getStatus().isAlarm())
    {
      processAlarmNormal(alarmSupport);
      setStatus(BStatus.make(getStatus(), BStatus.ALARM, false));
    }

    super.executeOk();
  }

  /**
   * Sets status bits and last failure to the given values.
   *
   * @param reason the reason this execution failed.
   */
  @Override
  public final void executeFail(String reason)
  {
    // Raises at most one offnormal alarm per alarm episode. It is skipped when alarmOnFailure is
    // off or ALARM is already set, so repeated failures still reach super.executeFail but raise no
    // new alarms.
    if (getAlarmOnFailure() && !getStatus().isAlarm())
    {
      // A null reason becomes empty so the alarm text does not end with the word null, and the
      // same empty reason is passed to super.
      if (reason == null) { reason = ""; }
      boolean ackRequired = processAlarmOffnormal(alarmSupport, getAlarmSourceInfo(), reason);

      int newStatus = getStatus().getBits();
      newStatus |= BStatus.ALARM;

      // UNACKED_ALARM is set only when AlarmSupport reports that the offnormal state needs
      // acknowledgement. ALARM is set either way, even if raising the alarm failed inside
      // processAlarmOffnormal.
      if (ackRequired)
      {
        newStatus |= BStatus.UNACKED_ALARM;
      }

      setStatus(BStatus.make(newStatus));
    }

    super.executeFail(reason);
  }

  // Instead of running the action directly, this submits a job built around an Invocation of the
  // action on this policy. It always returns null, so the invoker gets no future and follows
  // progress through the job.
  protected IFuture postExecute(final Action action, final BValue arg, final Context cx)
  {
    // getAndSet returns the previous value. Of two concurrent requests, only the one that sees
    // false goes on; the other logs a warning and is dropped.
    if (jobRunning.getAndSet(true))
    {
      log.warning("Unable to start cloud backup. A backup job is already in progress");
      return null;
    }

    try
    {
      // job and context are assigned here and released either in doExecute's finally block or in
      // the catch below.
      job = makeJob(new Invocation(this, action, arg, cx));
      job.submit(cx);
      context = cx;

      if (log.isLoggable(Level.FINE))
      {
        log.fine("Backup job started");
      }
    }
    catch (Exception ex)
    {
      // The stack trace is attached only when FINE logging is on. The slot taken above is given
      // back so that later requests are not blocked.
      log.log(Level.WARNING, "Unable to start cloud backup. An error occurred while submitting the job", log.isLoggable(Level.FINE) ? ex : null);
      jobRunning.getAndSet(false);
      job = null;
      context = null;
    }
    return null;
  }

  protected BJob makeJob(Invocation invocation)
  {
    BRunnableNamedJob namedJob = new BRunnableNamedJob(invocation);
    namedJob.setJobName(lex.get("backup.job.name"));
    return namedJob;
  }

  // A cancellation still counts as a failed execution and may raise an alarm. The job is then
  // marked canceled rather than failed.
  protected void handleInterruptedException(final InterruptedException interExcept)
  {
    executeFail(lex.get("backup.job.canceled"));
    job.canceled();
  }

  protected void handleException(final Throwable except)
  {
    log.log(Level.WARNING, "Exception in backup job", log.isLoggable(Level.FINE) ? except : null);
    // The reason recorded on the descriptor and in the alarm is the throwable as rendered by
    // ThrowableUtil. The job is then failed with the same throwable.
    executeFail(ThrowableUtil.dumpToString(except, 1));
    job.failed(except);
  }

  // Walks up through ancestors to the first BBackupChannel and returns null when there is none;
  // doExecute and updateStatus both handle that null.
  protected BBackupChannel getChannel()
  {
    BComplex parent = getParent();
    while (parent != null && !(parent instanceof BBackupChannel))
    {
      parent = parent.getParent();
    }

    return (BBackupChannel)parent;
  }


  //endregion

  //region Scheduling Properties
  ////////////////////////////////////////////////////////////////
  // Property "executionTime"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>executionTime</code> property.
   * The execution time defines the configuration for the recurrence of this
   * descriptor's execute method.  The execute method is called according the
   * defined trigger mode.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#getExecutionTime
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#setExecutionTime
   */
  public static final Property executionTime = newProperty(0, new BTimeTrigger(BDailyTriggerMode.make(BTime.make(2, 0, 0), BDaysOfWeekBits.sunday, BRelTime.HOUR)), null);

  //endregion

  //region Policy Properties
  ////////////////////////////////////////////////////////////////
  // Property "retentionPolicy"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>retentionPolicy</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#getRetentionPolicy
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#setRetentionPolicy
   */
  public static final Property retentionPolicy = newProperty(0, BCloudBackupRetentionPolicy.Normal, null);

  /**
   * Get the <code>retentionPolicy</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#retentionPolicy
   */
  public BCloudBackupRetentionPolicy getRetentionPolicy()
  {
    return (BCloudBackupRetentionPolicy)get(retentionPolicy);
  }

  /**
   * Set the <code>retentionPolicy</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#retentionPolicy
   */
  public void setRetentionPolicy(final BCloudBackupRetentionPolicy v)
  {
    set(retentionPolicy, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // Property "backupNote"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>backupNote</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#getBackupNote
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#setBackupNote
   */
  public static final Property backupNote = newProperty(0, "", null);

  /**
   * Get the <code>backupNote</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#backupNote
   */
  public String getBackupNote()
  {
    return getString(backupNote);
  }

  /**
   * Set the <code>backupNote</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#backupNote
   */
  public void setBackupNote(final String v)
  {
    setString(backupNote, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // Property "blockSize"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>blockSize</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#getBlockSize
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#setBlockSize
   */
  public static final Property blockSize = newProperty(0, (int)(((BInteger)BInteger.make(4).as(BInteger.class)).getInt   ()), BFacets.make(BFacets.make("min", BInteger.make(   1)    ),BFacets.make("max", BInteger.make(     4)    )));

  /**
   * Get the <code>blockSize</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#blockSize
   */
  public int getBlockSize()
  {
    // The range 1 to 4 is carried as min and max facets on the slot. This getter returns the
    // stored int as it is.
    return getInt(blockSize);
  }

  /**
   * Set the <code>blockSize</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#blockSize
   */
  public void setBlockSize(final int v)
  {
    setInt(blockSize, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // Property "excludeFiles"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>excludeFiles</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#getExcludeFiles
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#setExcludeFiles
   */
  public static final Property excludeFiles = newProperty(0, "*.hdb;*.adb;*.lock;*backup*;console.*;config.bog.b*;config_backup*", null);

  /**
   * Get the <code>excludeFiles</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#excludeFiles
   */
  public String getExcludeFiles()
  {
    return getString(excludeFiles);
  }

  /**
   * Set the <code>excludeFiles</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#excludeFiles
   */
  public void setExcludeFiles(final String v)
  {
    setString(excludeFiles, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // Property "excludeFolders"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>excludeFolders</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#getExcludeFolders
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#setExcludeFolders
   */
  public static final Property excludeFolders = newProperty(0, BOrdList.make(new BOrd[] { BOrd.make("file:^^history"), BOrd.make("file:^^alarm"), BOrd.make("file:^^webFileCache") }), BFacets.make(BFacets.make("multiLine", BBoolean.TRUE    ),BFacets.make("targetType", BString.make("baja:IDirectory")    )));

  /**
   * Get the <code>excludeFolders</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#excludeFolders
   */
  public BOrdList getExcludeFolders()
  {
    // The default list holds file ORDs for the history, alarm and webFileCache folders; the facets
    // mark it as multi-line and aimed at directories.
    return (BOrdList)get(excludeFolders);
  }

  /**
   * Set the <code>excludeFolders</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#excludeFolders
   */
  public void setExcludeFolders(final BOrdList v)
  {
    set(excludeFolders, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // Property "alarmOnFailure"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>alarmOnFailure</code> property.
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#getAlarmOnFailure()
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#setAlarmOnFailure(boolean)
   */
  public static final Property alarmOnFailure = newProperty(0, true, null);
  /**
   * Get the <code>alarmOnFailure</code> property.
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#alarmOnFailure
   */
  public boolean getAlarmOnFailure() { return getBoolean(alarmOnFailure); }
  /**
   * Set the <code>alarmOnFailure</code> property.
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#alarmOnFailure
   */
  public void setAlarmOnFailure(boolean v) { setBoolean(alarmOnFailure, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "alarmSourceInfo"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>alarmSourceInfo</code> property.
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#getAlarmSourceInfo
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#setAlarmSourceInfo
   */
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);

  /**
   * Get the <code>alarmSourceInfo</code> property.
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#alarmSourceInfo
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }

  /**
   * Set the <code>alarmSourceInfo</code> property.
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "ackAlarm"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>ackAlarm</code> action.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#ackAlarm(BAlarmRecord parameter)
   */
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);

  /**
   * Invoke the <code>ackAlarm</code> action.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#ackAlarm
   * @see com.tridium.cloudLink.backup.BCloudBackupPolicy#doAckAlarm(BAlarmRecord parameter)
   */
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }
  //endregion

  //region Type
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudBackupPolicy.class);
  //endregion

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  protected BJob job;
  // The context of the request that started the current job, which doExecute passes to the
  // channel; it is null when no job is active.
  protected Context context;

  // Created in started and null before that. Every alarm helper receives it as an argument.
  private AlarmSupport alarmSupport;
  // Set by postExecute and cleared by doExecute or by a failed submit, so at most one backup job
  // per policy is admitted at a time.
  protected final AtomicBoolean jobRunning = new AtomicBoolean();

  private static final Logger log = Logger.getLogger("cloudLink.channel.backup");
  private static final Lexicon lex = Lexicon.make("cloudLink");

  // Builds the default alarm source info. Its texts are BFormat patterns resolved when an alarm is
  // formatted, with the offnormal and normal texts taken from the cloudLink lexicon.
  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    asi.setSourceName(BFormat.make("CloudLink %parent.parent.parent.displayName% %parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(cloudLink:backup.failure)%"));
    asi.setToNormalText(BFormat.make("%lexicon(cloudLink:backup.success)%"));
    return asi;
  }

  // Errors from the alarm layer are logged and never thrown, so executeOk still clears ALARM and
  // records success even if the return-to-normal could not be sent.
  protected static void processAlarmNormal(AlarmSupport support)
  {
    try
    {
      support.toNormal(null);
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, "Cannot process Normal alarm:" + ex.getLocalizedMessage(), log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  // Sends an offnormal alarm whose msgText carries the failure reason, and reports whether
  // acknowledgement is required. Any Throwable is caught and logged, never thrown.
  protected static boolean processAlarmOffnormal(AlarmSupport support, BAlarmSourceInfo info, final String reason)
  {
    boolean ackRequired = false;
    try
    {
      ackRequired = support.isAckRequired(BSourceState.offnormal);
      BFacets alarmData = info.makeAlarmData(BSourceState.offnormal);
      String msgText = alarmData.gets("msgText", "");
      // Appends the reason on a new line. Example: msgText A with reason B gives A, a newline,
      // then B; with no msgText, the text starts with the newline.
      alarmData = BFacets.make(alarmData, "msgText", BString.make(msgText + '\n' + reason));

      support.newOffnormalAlarm(alarmData);
    }
    catch (Throwable ex)
    {
      log.log(Level.WARNING, "Cannot process off normal alarm:" + ex.getLocalizedMessage(), log.isLoggable(Level.FINE) ? ex : null);
    }
    // ackRequired stays false if isAckRequired threw. If only newOffnormalAlarm threw, the value
    // already computed is returned.
    return ackRequired;
  }

  // Any failure counts as not acknowledged. Unlike the other helpers, this one always logs the
  // stack trace.
  protected static boolean processAlarmAck(AlarmSupport support, BAlarmRecord ackRequest)
  {
    try
    {
      return support.ackAlarm(ackRequest);
    }
    catch (Throwable e)
    {
      log.log(Level.WARNING, "Cannot process alarm ack:" + e.getLocalizedMessage(), e);
      return false;
    }
  }
}
