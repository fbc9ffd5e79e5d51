// Stand-in for the host framework: a job. submit puts it under the station's job service and runs
// it on a thread of its own; run ends in success unless the job ended itself or threw (failed).
package javax.baja.job;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BJob
  extends BComponent
{
  public static final Property jobState = newProperty(Flags.READONLY | Flags.TRANSIENT, BJobState.unknown, null);

  public BJobState getJobState() { return (BJobState)get(jobState); }
  public void setJobState(BJobState v) { set(jobState, v, null); }

  public JobLog log() { return log; }

  /** The job's work, on the job's thread. */
  public abstract void run(Context cx) throws Exception;

  /** Runs the job below the job service; the job's ord. */
  public BOrd submit(Context cx)
  {
    Sys.getService(BJobService.TYPE).add(getType().getTypeName() + "?", this);
    setJobState(BJobState.running);
    Thread t = new Thread(() -> {
      try
      {
        run(cx);
        if (isAlive()) success();
      }
      catch (Throwable e)
      {
        failed(e);
      }
    }, getName());
    t.setDaemon(true);
    t.start();
    return getAbsoluteOrd();
  }

  public boolean isAlive() { return !getJobState().isComplete(); }

  public void heartbeat() {}

  public void success() { setJobState(BJobState.success); }

  public void canceled() { setJobState(BJobState.canceled); }

  public void failed(Throwable e)
  {
    log.message(e.toString());
    setJobState(BJobState.failed);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJob.class);

  private final JobLog log = new JobLog();
}
