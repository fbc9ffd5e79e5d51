package com.tridium.cloudLink.backup;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Retention policy applied to a cloud backup.
 */
@NiagaraType
@NiagaraEnum(
  range = {@Range("Normal"), @Range("Retained")},
  defaultValue = "Normal"
)
public final class BCloudBackupRetentionPolicy extends BFrozenEnum
{
  //region Enum members
  private BCloudBackupRetentionPolicy(final int range) { super(range); }

  /**
   * Returns the enum value corresponding to the given range ordinal.
   */
  public static BCloudBackupRetentionPolicy make(final int ordinal) { return (BCloudBackupRetentionPolicy)Normal.getRange().get(ordinal, false); }

  // Looks up a value by its tag, such as "Normal" or "Retained".
  public static BCloudBackupRetentionPolicy make(final String tag) { return (BCloudBackupRetentionPolicy)Normal.getRange().get(tag); }
  //endregion Enum members

  //region Enum values and type
  public static final int NORMAL = 0;
  // The ordinals are the range positions, so renumbering them changes what already stored values
  // decode to.
  public static final int RETAINED = 1;

  public static final BCloudBackupRetentionPolicy Normal = new BCloudBackupRetentionPolicy(NORMAL);
  public static final BCloudBackupRetentionPolicy Retained = new BCloudBackupRetentionPolicy(RETAINED);

  // Alias for Normal, matching the annotation's default value.
  public static final BCloudBackupRetentionPolicy DEFAULT = Normal;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudBackupRetentionPolicy.class);
  //endregion Enum values and type
}
