// Stand-in for the host framework: a component that runs a task by its execute action, by hand or
// when its execution time trigger fires while it is enabled and running. The async action goes
// through postExecute; doExecute reports executeInProgress, then executeOk or executeFail, which
// set the last times and the status (DISABLED while not enabled, FAULT after a failure).
package javax.baja.driver.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

public abstract class BAbstractDescriptor
  extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property executionTime = newProperty(0, new BTimeTrigger(), null);
  public static final Property lastAttempt = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
  public static final Property lastSuccess = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
  public static final Property lastFailure = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
  public static final Action execute = newAction(Flags.ASYNC | Flags.OPERATOR, null);

  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }
  public BTimeTrigger getExecutionTime() { return (BTimeTrigger)get(executionTime); }
  public BAbsTime getLastAttempt() { return (BAbsTime)get(lastAttempt); }
  public BAbsTime getLastSuccess() { return (BAbsTime)get(lastSuccess); }
  public BAbsTime getLastFailure() { return (BAbsTime)get(lastFailure); }

  public void execute() { invoke(execute, null, null); }

  public abstract void doExecute() throws Exception;

  public IFuture post(Action action, BValue arg, Context cx)
  {
    return action == execute ? postExecute(action, arg, cx) : super.post(action, arg, cx);
  }

  /** Runs the execute action on a worker thread. */
  protected IFuture postExecute(Action action, BValue arg, Context cx) { return super.post(action, arg, cx); }

  public void executeInProgress() { set(lastAttempt, BAbsTime.now()); }

  public void executeOk()
  {
    set(lastSuccess, BAbsTime.now());
    setFaultCause("");
    updateStatus();
  }

  public void executeFail(String reason)
  {
    set(lastFailure, BAbsTime.now());
    setFaultCause(reason == null ? "" : reason);
    updateStatus();
  }

  public void updateStatus()
  {
    BStatus s = BStatus.make(getStatus(), BStatus.DISABLED, !getEnabled());
    setStatus(BStatus.make(s, BStatus.FAULT, getLastFailure().isAfter(getLastSuccess())));
  }

  public void started() throws Exception
  {
    updateStatus();
    schedule();
  }

  public void stopped() throws Exception
  {
    if (timer != null) timer.cancel(false);
  }

  public void changed(Property p, Context cx)
  {
    if (p == enabled) updateStatus();
    if (p == executionTime && isRunning()) schedule();
  }

  private synchronized void schedule()
  {
    if (timer != null) timer.cancel(false);
    long now = System.currentTimeMillis();
    long next = getExecutionTime().getTriggerMode().nextTime(now);
    timer = next < 0 ? null : TIMER.schedule(() ->
    {
      if (!isRunning()) return;
      if (getEnabled()) execute();
      schedule();
    }, next - now, TimeUnit.MILLISECONDS);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractDescriptor.class);

  private ScheduledFuture<?> timer;
  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r ->
  {
    Thread t = new Thread(r, "baja.descriptor.trigger");
    t.setDaemon(true);
    return t;
  });
}
