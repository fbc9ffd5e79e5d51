package com.tridium.cloudLink.history;

import com.tridium.cloudLink.channel.BHistoriesChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.history.BHistoryId;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A cloud history export config: on execute, the histories channel above it sends the records of
 * its histories that were not sent yet.
 */
@NiagaraType
@NiagaraProperty(
  name = "historyIds",
  type = "BVector",
  defaultValue = "new BVector()"
)
public class BCloudHistoryExportConfig
  extends BAbstractDescriptor
{
  /**
   * The ids of the histories this config exports.
   */
  public static final Property historyIds = newProperty(0, new BVector(), null);
  public BVector getHistoryIds() { return (BVector)get(historyIds); }
  public void setHistoryIds(BVector v) { set(historyIds, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudHistoryExportConfig.class);

  /**
   * The ids of the histories this config exports.
   */
  public Set<BHistoryId> getHistoryIdSet()
  {
    return new LinkedHashSet<>(Arrays.asList(getHistoryIds().getChildren(BHistoryId.class)));
  }

  /**
   * Sends the histories through the histories channel above; the execution succeeds once every
   * record is delivered.
   */
  @Override
  public void doExecute()
  {
    executeInProgress();
    Optional<BHistoriesChannel> channel = getChannel();
    if (!channel.isPresent())
    {
      executeFail("No histories channel");
      return;
    }
    try
    {
      channel.get().sendHistories(new ArrayList<>(getHistoryIdSet())).whenComplete((count, err) ->
      {
        if (err != null)
        {
          log.log(Level.FINE, "History export " + getName() + " failed", err);
          executeFail(String.valueOf((err.getCause() != null ? err.getCause() : err).getMessage()));
        }
        else
        {
          log.fine(() -> String.format("History export %s sent %d records", getName(), count));
          executeOk();
        }
      });
    }
    catch (RuntimeException e)
    {
      log.log(Level.FINE, "History export " + getName() + " failed", e);
      executeFail(e.getMessage());
    }
  }

  /**
   * DISABLED while this config or its channel is disabled, FAULT while the last execution failed.
   */
  @Override
  public void updateStatus()
  {
    super.updateStatus();
    boolean channelDisabled = getChannel().map(c -> c.getStatus().isDisabled()).orElse(false);
    if (channelDisabled && !getStatus().isDisabled())
    {
      setStatus(BStatus.make(getStatus(), BStatus.DISABLED, true));
    }
  }

  /**
   * The histories channel above this config.
   */
  public Optional<BHistoriesChannel> getChannel()
  {
    for (BComplex parent = getParent(); parent != null; parent = parent.getParent())
    {
      if (parent instanceof BHistoriesChannel)
      {
        return Optional.of((BHistoriesChannel)parent);
      }
    }
    return Optional.empty();
  }

  /**
   * Only an export config container holds export configs.
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BCloudHistoryExportConfigContainer;
  }

  protected static final Logger log = Logger.getLogger("cloudLink.history.export");
}
