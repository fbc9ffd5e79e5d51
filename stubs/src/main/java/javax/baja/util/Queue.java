// Stand-in for the host framework: a first-in first-out queue that workers take their work from.
package javax.baja.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Queue
{
  public void enqueue(Object item) { items.add(item); }

  /** The oldest item, waiting up to the timeout for one; null when none came. */
  public Object dequeue(long timeoutMillis)
    throws InterruptedException
  {
    return items.poll(timeoutMillis, TimeUnit.MILLISECONDS);
  }

  private final LinkedBlockingQueue<Object> items = new LinkedBlockingQueue<>();
}
