package com.tridium.cloudLink.backup;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Used for passing backup options when creating a cloud backup
 */
@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(name = "backupNotes", type = "BString", defaultValue = "BString.DEFAULT"),
    @NiagaraProperty(name = "retentionPolicy", type = "BCloudBackupRetentionPolicy", defaultValue = "BCloudBackupRetentionPolicy.Normal")
  }
)
public class BCloudBackupCreateInfo extends BStruct
{
  //region Struct class members
  public BCloudBackupCreateInfo()
  {
  }

  public BCloudBackupCreateInfo(final String notes, final BCloudBackupRetentionPolicy retention)
  {
    // Both options are stored through the generated setters, so they travel as slot values of this
    // struct.
    setBackupNotes(notes);
    setRetentionPolicy(retention);
  }
  //endregion Struct class members

  ////////////////////////////////////////////////////////////////
  // Property "backupNotes"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>backupNotes</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupCreateInfo#getBackupNotes
   * @see com.tridium.cloudLink.backup.BCloudBackupCreateInfo#setBackupNotes
   */
  public static final Property backupNotes = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the <code>backupNotes</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupCreateInfo#backupNotes
   */
  public String getBackupNotes()
  {
    return getString(backupNotes);
  }

  /**
   * Set the <code>backupNotes</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupCreateInfo#backupNotes
   */
  public void setBackupNotes(final String v)
  {
    setString(backupNotes, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // Property "retentionPolicy"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>retentionPolicy</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupCreateInfo#getRetentionPolicy
   * @see com.tridium.cloudLink.backup.BCloudBackupCreateInfo#setRetentionPolicy
   */
  public static final Property retentionPolicy = newProperty(0, BCloudBackupRetentionPolicy.Normal, null);

  /**
   * Get the <code>retentionPolicy</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupCreateInfo#retentionPolicy
   */
  public BCloudBackupRetentionPolicy getRetentionPolicy()
  {
    return (BCloudBackupRetentionPolicy)get(retentionPolicy);
  }

  /**
   * Set the <code>retentionPolicy</code> property.
   *
   * @see com.tridium.cloudLink.backup.BCloudBackupCreateInfo#retentionPolicy
   */
  public void setRetentionPolicy(final BCloudBackupRetentionPolicy v)
  {
    set(retentionPolicy, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  // DEFAULT is declared after the slots and TYPE. Java runs static initializers in textual order,
  // so those fields are already set when DEFAULT is built; moving it above them would build it
  // while they are still null.
  public static final Type TYPE = Sys.loadType(BCloudBackupCreateInfo.class);

  // Shared instance with an empty note and Normal retention, for callers that pass no options.
  public static final BCloudBackupCreateInfo DEFAULT = new BCloudBackupCreateInfo("", BCloudBackupRetentionPolicy.Normal);
}
