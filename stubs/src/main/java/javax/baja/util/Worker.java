// Stand-in for the host framework: a thread that runs the Runnables of its queue one after another.
package javax.baja.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Worker
  implements Runnable
{
  public Worker(Queue queue) { this.queue = queue; }

  public synchronized void start(String threadName)
  {
    running = true;
    thread = new Thread(this, threadName);
    thread.setDaemon(true);
    thread.start();
  }

  public synchronized void stop()
  {
    running = false;
    if (thread != null) thread.interrupt();
  }

  public void run()
  {
    while (running)
    {
      try
      {
        Object work = queue.dequeue(1000);
        if (work != null) ((Runnable)work).run();
      }
      catch (InterruptedException e)
      {
        return;
      }
      catch (RuntimeException e)
      {
        LOG.log(Level.SEVERE, "Work failed in " + Thread.currentThread().getName(), e);
      }
    }
  }

  private static final Logger LOG = Logger.getLogger("baja.worker");
  private final Queue queue;
  private volatile boolean running;
  private Thread thread;
}
