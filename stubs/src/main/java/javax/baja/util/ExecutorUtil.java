// Stand-in for the host framework: executors for background work.
package javax.baja.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.tridium.nre.util.NamedThreadFactory;

public final class ExecutorUtil
{
  private ExecutorUtil() {}

  /** One daemon thread with the name, ended after it idles for the keep-alive time. */
  public static ScheduledExecutorService newSingleThreadBackgroundScheduledExecutor(String name, long keepAlive, TimeUnit unit)
  {
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(name));
    executor.setKeepAliveTime(keepAlive, unit);
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }
}
