package com.tridium.cloudLink.model;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.forge.ForgeConstants;
import com.tridium.cloudLink.forge.ForgeTests;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.cloudLink.util.BRunnableNamedJob;
import com.tridium.sys.station.Station;

import java.util.List;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.job.BJobService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

/**
 * Helpers of the model export and backup tests: a station with the job, tag dictionary and history
 * services; a Forge connection service tree run without its licensed start; the jobs' ends; the
 * open alarms of a policy.
 */
public final class ModelTests
{
  private ModelTests() {}

  public static BStation station(String... more)
  {
    String[] specs = new String[3 + more.length];
    specs[0] = "baja:JobService";
    specs[1] = "tagdictionary:TagDictionaryService";
    specs[2] = "history:HistoryService";
    System.arraycopy(more, 0, specs, 3, more.length);
    BStation station = Station.boot(specs);
    CloudLinkTagUtil.getOrAddTagDictionary("nc", CloudLinkConstants.CLOUD_LINK_TAG_DICT_PALETTE);
    return station;
  }

  /** A Forge service with a Forge authenticator of each id the configs name, channels added by the caller. */
  public static BCloudConnectionService service()
  {
    BCloudConnectionService ccs = CloudTests.service();
    ccs.setPlatformType(ForgeConstants.CLOUD_LINK_FORGE_PLATFORM);
    for (String id : new String[] { ForgeConstants.AUTH_PLATFORM_TYPE_RPK, ForgeConstants.AUTH_PLATFORM_TYPE_FEDERATED })
    {
      ForgeTests.BTestForgeAuthenticator auth = new ForgeTests.BTestForgeAuthenticator();
      auth.setAuthenticatorId(id);
      auth.setSystemId(ForgeTests.DEVICE);
      auth.setSystemGuid(ForgeTests.SYSTEM_GUID);
      ccs.getAuthenticators().add(null, auth);
    }
    return ccs;
  }

  /** The policy job of that index (0 the first) under the job service, once it has ended. */
  public static BRunnableNamedJob awaitJob(int index)
    throws InterruptedException
  {
    BComponent jobs = Sys.getService(BJobService.TYPE);
    for (int i = 0; i < 600; i++)
    {
      BRunnableNamedJob[] all = jobs.getChildren(BRunnableNamedJob.class);
      if (all.length > index && !all[index].isAlive())
      {
        return all[index];
      }
      Thread.sleep(50);
    }
    fail("the job did not end");
    return null;
  }

  /** The open alarms of the alarm source's alarm support. */
  @SuppressWarnings("unchecked")
  public static List<BAlarmRecord> alarms(BComponent source)
    throws Exception
  {
    for (Class<?> c = source.getClass(); c != null; c = c.getSuperclass())
    {
      for (java.lang.reflect.Field f : c.getDeclaredFields())
      {
        if (f.getType() == AlarmSupport.class)
        {
          f.setAccessible(true);
          java.lang.reflect.Field open = AlarmSupport.class.getDeclaredField("alarms");
          open.setAccessible(true);
          return (List<BAlarmRecord>)open.get(f.get(source));
        }
      }
    }
    throw new AssertionError("no alarm support");
  }
}
