package com.tridium.modelDiscovery;

import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJob;
import javax.baja.job.JobLog;
import javax.baja.sys.BComplex;
import javax.baja.util.Lexicon;

/**
 * Helpers for the model discoverers and the readers of the model zip.
 */
public final class DiscoveryUtils
{
  private DiscoveryUtils() {}

  /**
   * The slot names from the device's network down to the device, joined by '/', e.g.
   * "BacnetNetwork/Floor1/Ahu1". A device outside a network gives its own name.
   */
  public static String getDevicePathFromNetwork(BDevice device)
  {
    StringBuilder path = new StringBuilder(String.valueOf(device.getName()));
    BDeviceNetwork network = device.getNetwork();
    for (BComplex c = device.getParent(); network != null && c != null; c = c.getParent())
    {
      path.insert(0, c.getName() + "/");
      if (c == network)
      {
        break;
      }
    }
    return path.toString();
  }

  /**
   * Waits until the job has ended, logging the wait and the job's end state under the name.
   * An interrupt ends the wait early and stays set on the thread.
   */
  public static void waitForJob(BJob job, JobLog log, String name)
  {
    log.message(lex.getText("discovery.waitForJob.start", name));
    try
    {
      while (job.isAlive())
      {
        Thread.sleep(JOB_POLL_MILLIS);
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    log.message(lex.getText("discovery.waitForJob.end", name, job.getJobState().getTag()));
  }

  /**
   * Reads one JSON object, such as an entry of the model zip, from the stream as UTF-8. The stream
   * is left open.
   */
  public static JSONObject readJSONObject(InputStream in)
  {
    return new JSONObject(new JSONTokener(new InputStreamReader(in, StandardCharsets.UTF_8)));
  }

  private static final long JOB_POLL_MILLIS = 100;
  private static final Lexicon lex = Lexicon.make("modelDiscovery");
}
