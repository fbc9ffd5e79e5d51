package com.tridium.cloudLink.model;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.util.BRunnableNamedJob;

import java.util.List;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BStation;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModelExportTest
{
  private BStation station;
  private BCloudConnectionService ccs;

  @AfterEach
  void stop()
  {
    if (ccs != null) CloudTests.stop(ccs);
    station.stopStation();
  }

  /** Job 1, failure: a model channel without its HTTP transport fails the export job, which
   *  raises the policy's alarm; ackAlarm acknowledges it. */
  @Test
  void failedExportRaisesTheAlarm()
    throws Exception
  {
    station = ModelTests.station();
    station.add("Site", new BFolder());
    ccs = ModelTests.service();
    BModelChannel channel = new BModelChannel();
    ccs.getChannels().add("Model", channel);
    BComponentExportPolicy policy = new BComponentExportPolicy();
    policy.setScope(BOrd.make("station:|slot:/Site"));
    channel.getPolicies().add("site", policy);
    CloudTests.start(ccs);
    assertTrue(channel.getChannelConfig() instanceof BForgeModelChannelConfig, "the Forge platform's config");

    policy.execute();
    BRunnableNamedJob job = ModelTests.awaitJob();

    assertEquals(BJobState.failed, job.getJobState());
    assertEquals("Model Export", job.getJobName());
    assertTrue(policy.getFaultCause().contains("No HTTP transport for"), policy.getFaultCause());
    assertTrue(policy.getStatus().isAlarm() && policy.getStatus().isUnackedAlarm() && policy.getStatus().isFault());
    List<BAlarmRecord> alarms = ModelTests.alarms(policy);
    assertEquals(1, alarms.size());
    assertTrue(alarms.get(0).getAlarmData().gets("msgText", "").contains("No HTTP transport"));
    assertEquals(BBoolean.FALSE, policy.ackAlarm(new BAlarmRecord()));
    assertEquals(BBoolean.TRUE, policy.ackAlarm(alarms.get(0)));
    assertFalse(policy.getStatus().isUnackedAlarm());
    assertTrue(policy.getStatus().isAlarm());
  }
}
