package com.tridium.sms.util;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * <p>
 * The <code>BSmsWorker</code> class is a <code>BWorker</code> that uses its own
 * queue and worker, and whose <code>getWorkerThreadName()</code> method provides
 * an SMS specific thread name.
 * </p> 
 * 
 */
@NiagaraType
public class BSmsWorker
  extends BWorker
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSmsWorker.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

// **************************************************************************
// Post method
// **************************************************************************

  public final IFuture post(Runnable r)
  {
    // The queue exists only after getWorker() has run, so posting before then throws, even while
    // running.
    if (!isRunning() || queue==null)
      throw new NotRunningException();

    queue.enqueue(r);
    // Always returns null, so callers get no future to wait on.
    return null;
  }


  public final Worker getWorker()
  {
    if (worker == null)
    {
      // Queue and worker are created together, so a non-null worker always has this queue.
      queue = new Queue();
      worker = new Worker(queue);
    }

    return worker;
  }

  protected String getWorkerThreadName()
  { 
    // A parent named "Modem" and a worker named "w1" give "SmsWorker:Modem:w1".
    return "SmsWorker:" + getParent().getName() + ":" + getName(); 
  }

  private Queue queue = null;
  private Worker worker = null;
}
