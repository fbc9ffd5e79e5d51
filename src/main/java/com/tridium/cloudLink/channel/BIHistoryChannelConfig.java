package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.history.BHistoryUpdateMode;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * What the histories channel reads from its platform's channel config.
 */
@NiagaraType
public interface BIHistoryChannelConfig
  extends BInterface
{
  Type TYPE = Sys.loadType(BIHistoryChannelConfig.class);

  BHistoryUpdateMode getUpdateMode();

  /**
   * True while the channel onboards: cloud ids are refreshed and a backfill may run when it is
   * activated.
   */
  boolean getOnboarding();

  void setOnboarding(boolean onboarding);

  String getSystemId();

  void setBackfillStatus(String status);

  /**
   * The record count above which a backfill is sent as files.
   */
  int getBackfillRecordThreshold();

  /**
   * How many cloud ids one last-timestamps request may hold; more than zero.
   */
  int getLastTimestampIdLimit();

  boolean getCloudIdRequired();

  /**
   * The outage after which a reconnect checks for a backfill.
   */
  BRelTime getBackfillReconnectMinTime();
}
