// Stand-in for the host framework: a component that owns a worker thread while it runs; the work
// posted to it runs on that thread.
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BWorker
  extends BComponent
{
  public abstract Worker getWorker();

  public abstract IFuture post(Runnable work);

  protected String getWorkerThreadName() { return "Worker:" + getSlotPath(); }

  public void started() throws Exception { getWorker().start(getWorkerThreadName()); }

  public void stopped() throws Exception { getWorker().stop(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWorker.class);
}
