package com.tridium.cloudLink.history;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BAbstractModelChannelConfig;
import com.tridium.history.audit.BAbstractAuditHistorySource;
import com.tridium.history.log.BLogHistoryService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.collection.TableCursor;
import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BQueryResult;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BIRestrictedComponent;

/**
 * A cloud history export config that exports all histories which are neither excluded
 * nor assigned to another history export config.
 */
@NiagaraType
@NiagaraProperty(
  name = "enabled",
  type = "boolean",
  defaultValue = "false",
  override = true
)
@NiagaraProperty(
        name = "executionTime",
        type = "BTimeTrigger",
        defaultValue = "new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(15), BDaysOfWeekBits.ALL))",
        override = true
)
@NiagaraProperty(
  name = "excludedHistoryIds",
  type = "BVector",
  defaultValue = "new BVector()",
  flags = Flags.HIDDEN | Flags.READONLY
)
@NiagaraProperty(
        name = "historyIds",
        type = "BVector",
        defaultValue = "new BVector()",
        flags = Flags.HIDDEN | Flags.READONLY,
        override = true
)
public class BCloudHistoryAutoExportConfig extends BCloudHistoryExportConfig implements BIRestrictedComponent
{

  //region Properties
  /**
   * Whether this config is enabled; disabled by default.
   */
  public static final Property enabled = newProperty(0, false, null);

  /**
   * Trigger for the export; fires every 15 minutes by default.
   */
  public static final Property executionTime = newProperty(0,
          new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(15), BDaysOfWeekBits.ALL)), null);

  /**
   * The excluded history ids, each mapped to its reasons for exclusion.
   */
  public static final Property excludedHistoryIds = newProperty(Flags.HIDDEN | Flags.READONLY,
          new BVector(), null);
  public BVector getExcludedHistoryIds() { return (BVector) get(excludedHistoryIds); }
  public void setExcludedHistoryIds(BVector v) { set(excludedHistoryIds, v, null); }

  /**
   * The assigned history ids
   */
  public static final Property historyIds = newProperty(Flags.HIDDEN | Flags.READONLY, new BVector(), null);

  //endregion Properties

  //region Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudHistoryAutoExportConfig.class);
  //endregion

  public static final int NO_EXCLUSIONS = 0;
  /**
   * Exclusion reasons are bit flags that may be combined. Example: a tag and manager exclusion
   * together is 1 | 2 = 3. Valid values run from 1 to 7.
   */
  public static final int EXCLUDED_BY_TAG = 1;
  public static final int EXCLUDED_BY_MANAGER = 1 << 1;
  public static final int EXCLUDED_NO_CLOUDID = 1 << 2;

  /**
   * Return a set of history ids not including any excluded and any already assigned to
   * another history export config.
   * @return the set of history ids available for assignment to this config.
   */
  @Override
  public Set<BHistoryId> getHistoryIdSet()
  {
    // Result starts from every history in the database. Ids excluded for any reason other than
    // only EXCLUDED_NO_CLOUDID are then removed, and so are ids held by non-auto configs.
    BHistoryService historyService = (BHistoryService) Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase historyDb = historyService.getDatabase();
    if (historyDb == null)
    {
      return Collections.emptySet();
    }

    BIHistory[] allHistories = historyDb.getHistories();
    HashSet<BHistoryId> allHistoryIds = new HashSet<>(allHistories.length);
    for (BIHistory history : allHistories)
    {
      allHistoryIds.add(history.getId());
    }

    // Remove excluded histories
    Arrays.asList(getExcludedHistoryIds().getPropertiesArray()).forEach(p ->
    {
      // Each slot is handled alone, so a bad entry is logged and skipped without aborting the
      // rest. The stack trace is logged only at FINE.
      try
      {
        BValue value = getExcludedHistoryIds().get(p);
        if (value instanceof BInteger)
        {
          BInteger exclusionReason = (BInteger) value;
          // Histories excluded only for lacking a cloud id are not removed here.
          if (!isExcludedOnlyForReason(exclusionReason.getInt(), EXCLUDED_NO_CLOUDID))
          {
            allHistoryIds.remove(BHistoryId.make(SlotPath.unescape(p.getName())));
          }
        }
        else if (value instanceof BHistoryId)
        {
          // Old format; convert to current format
          BHistoryId historyId = (BHistoryId) value;
          // Old entries held a BHistoryId under an arbitrary slot name. Renaming the slot to the
          // escaped id makes lookups by name in excludeHistoryId and removeExclusion find it.
          int reason = EXCLUDED_BY_MANAGER;
          getExcludedHistoryIds().set(p, BInteger.make(reason));
          getExcludedHistoryIds().rename(p, SlotPath.escape(historyId.encodeToString()));
          allHistoryIds.remove(historyId);
        }
        else
        {
          log.config(() -> "Unable to process excluded history id " + p.getName());
        }
      }
      catch (Exception e)
      {
        log.log(Level.WARNING, "Unable to process excluded history id " + p.getName(),
                log.isLoggable(Level.FINE) ? e : null);
      }
    });

    // Remove from other non-auto sources in this container
    BCloudHistoryExportConfigContainer container = (BCloudHistoryExportConfigContainer) getParent();
    BCloudHistoryExportConfig[] configs = container.getChildren(BCloudHistoryExportConfig.class);
    for (BCloudHistoryExportConfig config : configs)
    {
      // Ids listed by other auto configs are not removed, only those assigned to regular configs.
      if (!(config instanceof BCloudHistoryAutoExportConfig))
      {
        Arrays.asList(config.getHistoryIds().getChildren(BHistoryId.class))
          .forEach(allHistoryIds::remove);
      }
    }

    return allHistoryIds;
  }

  /**
   * Mark a history id as excluded for the given reason.
   * @param historyId id of the history to exclude.
   * @param exclusionReason Integer to encapsulate reasons for exclusion.
   */
  public void excludeHistoryId(BHistoryId historyId, int exclusionReason)
  {
    // Reasons outside 1..7, including 0 and negatives, are ignored with a log entry and nothing is
    // changed.
    if (!isValidExclusionReason(exclusionReason))
    {
      log.fine(() -> String.format("Cannot exclude history id %s because exclusion reason %d is invalid",
        historyId.encodeToString(), exclusionReason));
      return;
    }

    String historyIdPropertyName = SlotPath.escape(historyId.encodeToString());
    BValue exclusionValue = getExcludedHistoryIds().get(historyIdPropertyName);
    if (exclusionValue == null)
    {
      // New entries are stored under the escaped id, the same name getHistoryIdSet unescapes.
      getExcludedHistoryIds().add(historyIdPropertyName, BInteger.make(exclusionReason),
        Flags.READONLY);
      return;
    }

    if (!(exclusionValue instanceof BInteger))
    {
      log.fine(() -> String.format("Excluded history id %s has an invalid format; overwriting with valid format", historyId.encodeToString()));
      getExcludedHistoryIds().set(historyIdPropertyName, BInteger.make(exclusionReason));
      return;
    }

    int existingExclusionReason = ((BInteger) exclusionValue).getInt();
    // Reasons are merged, not replaced. Example: existing 1 plus 2 gives 3. An unchanged value is
    // not written back.
    int newExclusionReason = addReasonForExclusion(existingExclusionReason, exclusionReason);
    if (existingExclusionReason != newExclusionReason)
    {
      getExcludedHistoryIds().set(historyIdPropertyName, BInteger.make(newExclusionReason));
    }
  }

  /**
   * Mark multiple histories as excluded with the same reason.
   */
  public void excludeHistoryIds(List<BHistoryId> historyIds, int exclusionReason)
  {
    for (BHistoryId historyId : historyIds)
    {
      excludeHistoryId(historyId, exclusionReason);
    }
  }

  /**
   * Remove the given reason for exclusion from a history id. The exclusion is removed entirely
   * if no other reason remains.
   */
  public void removeExclusion(BHistoryId historyId, int exclusionReason)
  {
    if (!isValidExclusionReason(exclusionReason))
    {
      log.fine(() -> String.format("Cannot remove exclusion for history id %s because exclusion reason %d is invalid",
        historyId.encodeToString(), exclusionReason));
      return;
    }

    String historyIdPropertyName = SlotPath.escape(historyId.encodeToString());
    BValue exclusionValue = getExcludedHistoryIds().get(historyIdPropertyName);
    if (exclusionValue == null)
    {
      log.finest(() -> String.format("Cannot remove exclusion for history id %s because it is not excluded",
              historyId.encodeToString()));
      return;
    }
    if (!(exclusionValue instanceof BInteger))
    {
      log.fine(() -> String.format("Cannot remove exclusion for history id %s because it is stored in an invalid format",
        historyId.encodeToString()));
      return;
    }

    int existingExclusionReason = ((BInteger) exclusionValue).getInt();
    // Example: existing 1, removing 1 deletes the slot. Existing 3, removing 1 leaves 2. A reason
    // that is not present leaves the entry untouched.
    if (isExcludedOnlyForReason(existingExclusionReason, exclusionReason))
    {
      getExcludedHistoryIds().remove(historyIdPropertyName);
    }
    else if (isExcludedForReason(existingExclusionReason, exclusionReason))
    {
      int newExclusionReason = removeReasonForExclusion(existingExclusionReason, exclusionReason);
      getExcludedHistoryIds().set(historyIdPropertyName, BInteger.make(newExclusionReason));
    }
  }

  /**
   * Only allow one general purpose auto export config to be added to a container at a time.
   * @param parent The container to add this config to.
   * @param cx see {@link Context}
   */
  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    if (!parent.getType().is(BCloudHistoryExportConfigContainer.TYPE))
    {
      throw new IllegalParentException("baja", "IllegalParentException.parentAndChild",
              new Object[]{parent.getType(), getType()});
    }

    // Only properties whose value is of this same class are visited, so other kinds of export
    // configs never count as duplicates.
    try(SlotCursor<Property> slots = parent.getProperties())
    {
      while (slots.next(this.getClass()))
      {
        if (slots.get() != this)
        {
          // The test is on this config's own slot. A config held in a frozen slot may coexist with
          // others, while a dynamic or not-yet-added one may not.
          if (getPropertyInParent() != null && !getPropertyInParent().isDynamic())
          {
            // A frozen property is allowed alongside others
            continue;
          }
          throw new IllegalChildException("cloudLink", "history.export.illegalDuplicate.type", new Object[]{getType()});
        }
      }
    }
  }

  /**
   * Brings the EXCLUDED_BY_TAG bit in line with the current query result and strips tag-excluded
   * ids from the regular configs. The job is checked throughout, so a cancelled job ends the
   * update with InterruptedException.
   */
  public void updateExcludedHistoryIdsVectors(BJob job)
          throws InterruptedException
  {
    BVector excludedHistoryIds = getExcludedHistoryIds();
    List<BVector> historyIdsVectors = new ArrayList<>();
    BAbstractModelChannelConfig.checkJobStatus(job);

    // Get the history ids vectors of all other export configs
    BCloudHistoryExportConfigContainer container = (BCloudHistoryExportConfigContainer) getParent();
    BCloudHistoryExportConfig[] exportConfigs = container.getChildren(BCloudHistoryExportConfig.class);
    for (BCloudHistoryExportConfig exportConfig : exportConfigs)
    {
      if (!(exportConfig instanceof BCloudHistoryAutoExportConfig))
      {
        historyIdsVectors.add(exportConfig.getHistoryIds());
      }
    }

    // Gather the histories that should be excluded
    Set<BHistoryId> historyIdsToExclude = findHistoryIdsToExclude();

    // Remove history ids from auto export from excludedHistoryIds if it no longer needs to be excluded
    for (Property p : excludedHistoryIds.getPropertiesArray())
    {
      // In case this takes a long time (e.g. an excludedHistoryIds slot with a large number histories)
      BAbstractModelChannelConfig.checkJobStatus(job);

      BValue historyIdBValue = excludedHistoryIds.get(p);
      if (historyIdBValue instanceof BHistoryId)
      {
        // Old format; update to new format
        BHistoryId existingHistoryId = (BHistoryId) historyIdBValue;
        log.fine(() -> String.format("Excluded history id %s is in old format; updating to new format", existingHistoryId.encodeToString()));
        excludedHistoryIds.set(p, BInteger.make(EXCLUDED_BY_MANAGER));
        excludedHistoryIds.rename(p, SlotPath.escape(existingHistoryId.encodeToString()));
      }
      else if (!(historyIdBValue instanceof BInteger))
      {
        // Entries of unknown format are left in place here. If the history is still tagged, the
        // next loop replaces them.
        log.fine(() -> String.format("Excluded history id %s has an invalid format; expected BInteger", p.getName()));
      }
      else
      {
        // New format
        int exclusionReason = ((BInteger) historyIdBValue).getInt();
        // Only the tag bit is cleared here. Manager and no-cloud-id reasons survive. Example: 3
        // with the tag gone becomes 2.
        if (isExcludedForReason(exclusionReason, EXCLUDED_BY_TAG)
                && !historyIdsToExclude.contains(BHistoryId.make(SlotPath.unescape(p.getName()))))
        {
          // Reason for exclusion no longer exists; remove slot if reason for exclusion is only what needs to be removed
          // Otherwise, overwrite slot to remove that reason
          if (isExcludedOnlyForReason(exclusionReason, EXCLUDED_BY_TAG))
          {
            excludedHistoryIds.remove(p);
          }
          else
          {
            exclusionReason = removeReasonForExclusion(exclusionReason, EXCLUDED_BY_TAG);
            excludedHistoryIds.set(p, BInteger.make(exclusionReason));
          }
        }
      }
    }

    // Update excludedHistoryIds vector history ids that should be excluded but aren't
    for (BHistoryId historyId : historyIdsToExclude)
    {
      // In case this takes a long time (e.g. all history ids need to be excluded)
      BAbstractModelChannelConfig.checkJobStatus(job);

      String propertyName = SlotPath.escape(historyId.encodeToString());
      if (excludedHistoryIds.get(propertyName) == null)
      {
        // Added read-only, matching excludeHistoryId.
        excludedHistoryIds.add(propertyName, BInteger.make(EXCLUDED_BY_TAG), Flags.READONLY);
      }
      else
      {
        BValue exclusionValue = excludedHistoryIds.get(propertyName);
        if (!(exclusionValue instanceof BInteger))
        {
          log.fine(() -> String.format("Excluded history id %s has an invalid format; overwriting with valid format", propertyName));
          excludedHistoryIds.remove(propertyName);
          excludedHistoryIds.add(propertyName, BInteger.make(EXCLUDED_BY_TAG), Flags.READONLY);
          continue;
        }

        int exclusion = ((BInteger) excludedHistoryIds.get(propertyName)).getInt();
        if (!isExcludedForReason(exclusion, EXCLUDED_BY_TAG))
        {
          excludedHistoryIds.set(propertyName, BInteger.make(addReasonForExclusion(exclusion, EXCLUDED_BY_TAG)));
        }
      }

      // Make sure this history id isn't already in a history export config.
      for (BVector historyIdsVector : historyIdsVectors)
      {
        for (Property historyIdProperty : historyIdsVector.getPropertiesArray())
        {
          if (historyIdsVector.get(historyIdProperty).equals(historyId))
          {
            historyIdsVector.remove(historyIdProperty);
          }
        }
      }
    }
  }

  /**
   * @return True if exclusion is marked as excluded for exclusionReason reason. False if exclusionReason
   * and/or exclusion are invalid or if exclusion is not excluded for exclusionReason reason.
   */
  public static boolean isExcludedForReason(int exclusion, int exclusionReason)
  {
    // Invalid inputs always give false. Example: (3, 2) is true, and (3, 8) is false because 8 is
    // out of range.
    return isValidExclusionReason(exclusion) && isValidExclusionReason(exclusionReason) &&
      ((exclusion & exclusionReason) != 0);
  }

  /**
   * @return True if exclusion is marked as excluded only for exclusionReason and nothing else.
   * False if exclusionReason and/or exclusion are invalid or if exclusion is not excluded
   * for exclusionReason or there is at least one other exclusion reason in exclusion.
   */
  public static boolean isExcludedOnlyForReason(int exclusion, int exclusionReason)
  {
    // Exact equality, so a combined reason matches only the same combination. Example: (3, 1) is
    // false.
    return isValidExclusionReason(exclusion) && isValidExclusionReason(exclusionReason) &&
      (exclusion == exclusionReason);
  }

  /**
   * @return An integer representing an exclusion that is marked as excluded for the combined
   * exclusion reasons of exclusion and exclusionReasonToAdd.
   */
  public static int addReasonForExclusion(int exclusion, int exclusionReasonToAdd)
  {
    // Out-of-range inputs count as 0 rather than failing. Example: (2, 8) gives 2.
    if (!isValidExclusionReason(exclusion))
    {
      exclusion = NO_EXCLUSIONS;
    }
    if (!isValidExclusionReason(exclusionReasonToAdd))
    {
      exclusionReasonToAdd = NO_EXCLUSIONS;
    }
    return exclusion | exclusionReasonToAdd;
  }

  /**
   * @return An integer representing an exclusion that is marked as either not excluded for any
   * reason or excluded for the exclusion reasons of exclusion minus the reasons present in
   * exclusionReasonToRemove. If the result is marked as either not excluded for any reason or
   * is showing at least one reason for exclusion depends on the content of either exclusion
   * or exclusionReasonToRemove or both.
   */
  public static int removeReasonForExclusion(int exclusion, int exclusionReasonToRemove)
  {
    if (!isValidExclusionReason(exclusion))
    {
      exclusion = NO_EXCLUSIONS;
    }
    if (!isValidExclusionReason(exclusionReasonToRemove))
    {
      exclusionReasonToRemove = NO_EXCLUSIONS;
    }
    // The result may be 0 (NO_EXCLUSIONS), which isValidExclusionReason rejects. Example: 7 minus
    // 4 gives 3, and 1 minus 1 gives 0.
    return (exclusion & (~exclusionReasonToRemove));
  }

  /**
   *
   * @param exclusionReason single reason for exclusion or combined multiple reasons
   *                        in one integer.
   * @return true if the value is a non-empty combination of the known exclusion reasons.
   */
  protected static boolean isValidExclusionReason(int exclusionReason)
  {
    // Any non-empty combination of the three flags, that is 1 through 7. 8 and above, 0 and
    // negatives are invalid.
    return exclusionReason > NO_EXCLUSIONS &&
      exclusionReason <= (EXCLUDED_BY_TAG | EXCLUDED_BY_MANAGER | EXCLUDED_NO_CLOUDID);
  }

  /**
   * Find a set of histories that are in existence but not always exported to the cloud.
   * @return A set of histories that are in existence but must not be sent to the cloud.
   */
  protected Set<BHistoryId> findHistoryIdsToExclude()
  {
    Set<BHistoryId> excludedHistoryIds = new HashSet<>();
    // Collects history ids from the entities the station query returns. Entities of other types
    // are ignored.
    BQueryResult excludedEntities = (BQueryResult) BOrd.make("neql:nc:excluded").get(Sys.getStation());

    // Create a list of histories that shouldn't be auto-uploaded.
    try (TableCursor<BIEntity> c = excludedEntities.cursor())
    {
      while (c.next())
      {
        BIEntity entity = c.get();
        if (entity instanceof BHistoryExt)
        {
          BHistoryExt historyExt = (BHistoryExt) entity;
          excludedHistoryIds.add(historyExt.getHistoryConfig().getId());
        }
        else if (entity.getType().is(CloudLinkConstants.NIAGARA_SYSTEM_HISTORY_IMPORT_TYPEINFO))
        {
          // Only the database version of the history, not the external import
          continue;
        }
        else if (entity instanceof BHistoryImport)
        {
          // Exclude histories imported by a driver
          BHistoryImport historyImport = (BHistoryImport) entity;
          // An import's id may be shorthand, so it is resolved against the device name to match
          // the database id.
          BHistoryId historyId = historyImport.getHistoryId().fromShorthand(historyImport.getDevice().getName());
          excludedHistoryIds.add(historyId);
        }
        else if (entity instanceof BAbstractAuditHistorySource)
        {
          // AuditHistorySource:
          BAbstractAuditHistorySource auditHistorySource = (BAbstractAuditHistorySource) entity;
          excludedHistoryIds.add(auditHistorySource.getHistoryConfig().getId());
        }
        else if (entity instanceof BLogHistoryService)
        {
          BLogHistoryService logHistoryService = (BLogHistoryService) entity;
          excludedHistoryIds.add(logHistoryService.getHistoryConfig().getId());
        }
      }
    }
    return excludedHistoryIds;
  }



}
